/*
 * Checks through MPSSourceImpl how requests are spread over the configured services and how failed
 * ones are bypassed. It counts requests of each kind on each farm service and counts logged
 * message keys. Each test adds its services to the host before creating the source, so the source
 * is configured with them. Some tests edit the farm data through start's replacement pairs to
 * remove a capability and check the fallback.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.wing.SourceUnavailableException;
import com.pelvaro.wing.types.AccessTokenValidationResult;

import farmstub.FarmXmlService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: failover and load balancing across services, the caches, and the
 * fallbacks for services that lack a capability.
 */
class FailoverAndCacheTest {
    private final TestHost host = new TestHost();

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void failsOverToTheNextServiceAndThenBypassesTheFailedOne() throws Exception {
        // The dead address comes first in farm.services, so the first request fails there and
        // moves on to the live service.
        host.addDeadService();
        FarmXmlService live = host.start();
        MPSSourceImpl source = host.source();
        assertTrue(source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1")).getValidationResult().isSuccess());
        // The first check logs one service error. The second check bypasses the dead service, so
        // no new error appears, and both checks reach the live service.
        assertEquals(1, host.count("XmlClient.Log.ServiceError"));
        assertTrue(source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1")).getValidationResult().isSuccess());
        assertEquals(1, host.count("XmlClient.Log.ServiceError"));
        assertEquals(2, live.getRequestCount("ValidateCredentials"));
    }

    @Test
    void loadBalancingSpreadsRequests() throws Exception {
        // With load balancing, each request starts at the next service, so four checks split two
        // and two.
        host.props.setProperty("farm.loadBalancing", "true");
        FarmXmlService a = host.start();
        FarmXmlService b = host.start();
        MPSSourceImpl source = host.source();
        for (int i = 0; i < 4; i++) source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1"));
        assertEquals(2, a.getRequestCount("ValidateCredentials"));
        assertEquals(2, b.getRequestCount("ValidateCredentials"));
        // three guests list (the first one asks for details too); guests send no reconnect request
        for (int i = 0; i < 3; i++) {
            host.token = new GuestToken();
            host.find(source);
        }
        // The four application-list requests in all must land two on each service.
        assertEquals(2, a.getRequestCount("AppList"));
        assertEquals(2, b.getRequestCount("AppList"));
    }

    @Test
    void noServiceLeftIsSourceUnavailable() throws Exception {
        host.addDeadService();
        MPSSourceImpl source = host.source();
        // With only a dead address there is nowhere to fail over to, so the check fails as source
        // unavailable and logs one all-services-failed message.
        assertThrows(SourceUnavailableException.class, () -> source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1")));
        assertEquals(1, host.count("MPSFarmFacade.XMLService.Log.AllXMLServicesFailed"));
    }

    @Test
    void appsAndDetailsAreCachedAndDetailsAskedInChunksOfTen() throws Exception {
        FarmXmlService service = host.start();
        MPSSourceImpl source = host.source();
        host.login("carol", "Carol-pw1");
        host.find(source);
        assertEquals(3, service.getRequestCount("AppList")); // the list, then details for 10 and for 1
        host.find(source);
        // A second listing by the same user is answered from the cache and sends nothing.
        assertEquals(3, service.getRequestCount("AppList"));
        // The cached details survive the user switch, because the host returns one user cache for
        // every cache type.
        host.login("alice", "Alice-pw1");
        assertEquals(3, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Application").length);
        assertEquals(5, service.getRequestCount("AppList")); // alice's list, and details only for DevDesktop
    }

    @Test
    void timedSessionCacheHonoursItsValidityPeriod() throws Exception {
        // Each case is a validity period in milliseconds and the expected reconnect count. 60000
        // lets the id search reuse the session list, while 0 makes it ask again.
        String[][] cases = {{"60000", "1"}, {"0", "2"}};
        for (int i = 0; i < cases.length; i++) {
            TestHost h = new TestHost();
            h.props.setProperty("APP_SESSION_CACHE_VALIDITY_PERIOD", cases[i][0]);
            FarmXmlService service = h.start();
            MPSSourceImpl source = h.source();
            h.login("alice", "Alice-pw1");
            h.find(source, "Citrix.ResourceType", "Citrix.MPS.Session");
            assertEquals(1, h.find(source, "Citrix.Id", "Citrix.MPS.Session.Farm1.SRV02.7").length);
            // The period is passed as the assertion message, so a failure names its case.
            assertEquals(Integer.parseInt(cases[i][1]), service.getRequestCount("Reconnect"), cases[i][0]);
            h.stop();
        }
    }

    @Test
    void withoutSeparateValidationTheApplicationListChecksCredentials() throws Exception {
        // Replacing the capability element with nothing removes separate credential validation, so
        // the source must check credentials by asking for the application list.
        FarmXmlService service = host.start("<capability>separate-credentials-validation</capability>", "");
        MPSSourceImpl source = host.source();
        assertEquals(AccessTokenValidationResult.SUCCESS, source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1")).getValidationResult());
        assertEquals(AccessTokenValidationResult.FAILED, source.checkAccessTokenWithExpiry(host.login("alice", "wrong")).getValidationResult());
        assertEquals(0, service.getRequestCount("ValidateCredentials"));
        assertEquals(2, service.getRequestCount("AppList"));
    }

    @Test
    void accountInfoCheckNeedsUserIdentityToo() throws Exception {
        // Removing the user-identity capability makes the account-info check fail as source
        // unavailable, while the plain expiry check still succeeds.
        host.start("<capability>user-identity</capability>", "");
        MPSSourceImpl source = host.source();
        assertThrows(SourceUnavailableException.class, () -> source.checkAccessTokenWithAccountInfo(host.login("alice", "Alice-pw1")));
        assertTrue(source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1")).getValidationResult().isSuccess());
    }
}
