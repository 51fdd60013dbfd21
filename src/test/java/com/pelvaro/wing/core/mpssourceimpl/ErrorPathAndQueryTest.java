/*
 * Drives MPSSourceImpl against a farm service that TestHost starts for each test. It checks how
 * farm failures reach the caller as exceptions or result statuses, and how queries select
 * resources. Each test logs in through the host, whose token the source reads, and then calls the
 * source or a behaviour taken from a found resource. One test starts a bare HTTP server instead,
 * to control exactly what the farm answers and count how often it is asked.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.DesktopUnavailableException;
import com.pelvaro.wing.NoSuchResourceException;
import com.pelvaro.wing.RetryRequiredException;
import com.pelvaro.wing.UnsupportedResourceOperationException;
import com.pelvaro.wing.core.QueryResult;
import com.pelvaro.wing.core.QueryStatus;
import com.pelvaro.wing.core.Query;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.ResourceImpl;
import com.pelvaro.wing.core.mpssource.MPSLaunch;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.types.DesktopUnavailableErrorType;

import com.sun.net.httpserver.HttpServer;

import farmstub.FarmXmlService;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The error paths of the jobs, and how a query selects and filters resources.
 */
class ErrorPathAndQueryTest {
    /**
     * A new host per test instance, so the services and logged messages of one test never reach
     * another.
     */
    private final TestHost host = new TestHost();
    private FarmXmlService service;
    private MPSSourceImpl source;

    @BeforeEach
    void start() throws Exception {
        // start must come before source, because it adds the service's port to the farm.services
        // property that the source is configured from.
        service = host.start();
        source = host.source();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void mustChangeMarksThePasswordExpired() throws Exception {
        PasswordBasedToken bob = host.login("bob", "Bob-pw123");
        // Checking a user who must change password gives the expired result and also flags the
        // token itself.
        assertEquals(AccessTokenValidationResult.FAILED_SECRET_EXPIRED, source.checkAccessTokenWithExpiry(bob).getValidationResult());
        assertTrue(bob.isPasswordExpired());
        // This is a new token for the same user: a resource search must fail with
        // AccessTokenException and still mark this token expired.
        PasswordBasedToken again = host.login("bob", "Bob-pw123");
        assertThrows(AccessTokenException.class, () -> host.find(source, "Citrix.ResourceType", "Citrix.MPS.Application"));
        assertTrue(again.isPasswordExpired());
    }

    @Test
    void retryRequiredCarriesHintReasonAndKeyAndTheRetrySucceeds() throws Exception {
        host.login("alice", "Alice-pw1");
        MPSLaunch launch = (MPSLaunch) host.byId(source, "Citrix.MPS.Desktop.Farm1.OfficeDesktop").getBehavior("Citrix.MPS.Launch");
        // The first launch of this desktop is expected to be refused with a retry hint of 5.
        // Passing the exception's key back makes the second launch succeed.
        RetryRequiredException e = assertThrows(RetryRequiredException.class, () -> launch.launch(host, ClientType.ICA_30, null));
        assertEquals(5, e.getRetryDelayHint());
        assertNotNull(e.getRetryReason());
        assertEquals("192.0.2.21", launch.launch(host, ClientType.ICA_30, e.getRetryKey()).getServerAddress());
    }

    @Test
    void disallowedLaunchIsNoSuchResource() throws Exception {
        host.login("carol", "Carol-pw1");
        // The behaviour is taken while a user allowed to launch Payroll is logged in. After the
        // switch, the test expects the launch to go by whoever is logged in now and fail as no
        // such resource.
        MPSLaunch payroll = (MPSLaunch) host.byId(source, "Citrix.MPS.App.Farm1.Payroll").getBehavior("Citrix.MPS.Launch");
        host.login("alice", "Alice-pw1");
        assertThrows(NoSuchResourceException.class, () -> payroll.launch(host, ClientType.ICA_30, null));
    }

    @Test
    void eachPowerOffErrorGivesItsException() throws Exception {
        host.login("alice", "Alice-pw1");
        // Each desktop name is paired with the reason that its power-off is expected to report.
        Object[][] unavailable = {{"LabDesktop", DesktopUnavailableErrorType.WORKSTATION_IN_MAINTENANCE},
            {"TestDesktop", DesktopUnavailableErrorType.OPERATION_IN_PROGRESS}, {"PoolDesktop", DesktopUnavailableErrorType.NO_AVAILABLE_WORKSTATION}};
        for (int i = 0; i < unavailable.length; i++) {
            String name = (String) unavailable[i][0];
            assertEquals(unavailable[i][1], assertThrows(DesktopUnavailableException.class, () -> powerOff(name)).getReason());
        }
        // KioskDesktop can't be powered off at all. FinanceDesktop fails as no such resource
        // carrying the id built in powerOff, and an unknown name fails the same way.
        assertThrows(UnsupportedResourceOperationException.class, () -> powerOff("KioskDesktop"));
        assertEquals("Citrix.MPS.Desktop.Farm1.FinanceDesktop", assertThrows(NoSuchResourceException.class, () -> powerOff("FinanceDesktop")).getResourceId());
        assertThrows(NoSuchResourceException.class, () -> powerOff("NoDesktop"));
    }

    @Test
    void http405AndBadRequestEndTheSessionListingWithoutFailover() throws Exception {
        // Two answers that must end the session listing: an HTTP 405 with no body, and a 200 whose
        // body is an error element.
        Object[][] answers = {{405, ""}, {200, "<error id=\"CharlotteErrorBadRequest\" message=\"bad\"/>"}};
        for (int i = 0; i < answers.length; i++) {
            int code = ((Integer) answers[i][0]).intValue();
            byte[] body = ((String) answers[i][1]).getBytes("UTF-8");
            // This is an array so that the handler lambda can count requests, because a captured
            // local int couldn't be incremented.
            int[] hits = {0};
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", ex -> {
                hits[0]++;
                // A length of -1 tells HttpServer that there is no body, since 0 would mean
                // chunked encoding.
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            TestHost h = new TestHost();
            // Adding the same port twice gives the source two services, so any failover would show
            // up as a second hit.
            h.addService(server.getAddress().getPort());
            h.addService(server.getAddress().getPort());
            h.login("alice", "Alice-pw1");
            Query sessions = new Query();
            sessions.addCondition("Citrix.ResourceType", new String[] {"Citrix.MPS.Session"});
            QueryResult result = h.source().findResources(sessions, h);
            server.stop(0);
            assertEquals(QueryStatus.PARTIAL_PERSISTENT, result.getStatus());
            assertEquals(0, result.getResources().length);
            // A single hit shows that the source did not fail over, and the listing ends as a
            // partial, empty result rather than an exception.
            assertEquals(1, hits[0]);
        }
    }

    @Test
    void queryKeepsResourcesMeetingEveryConditionOnAnyValue() throws Exception {
        host.login("alice", "Alice-pw1");
        // A condition matches a resource that has any of the listed values, so every resource
        // offering the rade client among others counts.
        assertEquals(2, host.find(source, "Citrix.MPS.AccessClient", "rade").length);
        // Both conditions must hold, which leaves only the one application under /Tools.
        Resource[] tools = host.find(source, "Citrix.ResourceType", "Citrix.MPS.Application", "Citrix.DisplayPath", "/Tools");
        assertEquals(1, tools.length);
        assertEquals("Notepad", tools[0].getAttributeString("Citrix.IdAtSource"));
    }

    @Test
    void queryInspectionAsksTheFarmOnlyForWhatIsSelected() throws Exception {
        host.login("alice", "Alice-pw1");
        // Queries that rule out a kind of request must not send it: asking for another farm's name
        // or for the current-sessions resource sends no application-list or reconnect request.
        assertEquals(0, host.find(source, "Citrix.NameOfSource", "Farm2").length);
        assertEquals(1, host.find(source, "Citrix.ResourceType", "Citrix.MPS.CurrentSessions").length);
        assertEquals(0, service.getRequestCount("AppList") + service.getRequestCount("Reconnect"));
        // Folders need the application list, but they still cause no reconnect request.
        assertEquals(6, host.find(source, "Citrix.ResourceType", "Citrix.Folder").length);
        assertEquals(0, service.getRequestCount("Reconnect"));
        assertEquals(6, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Desktop", "Citrix.NameOfSource", "Farm1").length);
    }

    /**
     * Builds a bare resource with only the two id attributes, so the desktop control is exercised
     * without a prior search.
     */
    private void powerOff(String name) throws Exception {
        Resource desktop = new ResourceImpl();
        desktop.setAttribute("Citrix.IdAtSource", name);
        desktop.setAttribute("Citrix.Id", "Citrix.MPS.Desktop.Farm1." + name);
        new MPSDesktopControlImpl(source, desktop).powerOff(host);
    }
}
