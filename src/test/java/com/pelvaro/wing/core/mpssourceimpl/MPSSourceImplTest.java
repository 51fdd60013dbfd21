/*
 * Runs each job of MPSSourceImpl once against a farm service started from stubs/farm.xml. The jobs
 * are credential and account checks, password change, resource listing, session listing and
 * control, launch, desktop power-off and disposal. Behaviours are taken from resources found by id
 * and then called with the host, which supplies the current token, caches and logger. Expected
 * counts and values depend on the farm data file.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wing.AccessTokenValidity;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.config.ConfigurationException;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.mpssource.MPSDesktopControl;
import com.pelvaro.wing.core.mpssource.MPSLaunch;
import com.pelvaro.wing.core.mpssource.MPSLaunchInfo;
import com.pelvaro.wing.core.mpssource.MPSSessionControl;
import com.pelvaro.wing.core.xmlclient.types.AccountInformation;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.wing.types.ChangePasswordResult;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.types.ServiceAddress;

import farmstub.FarmXmlService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job, through MPSSourceImpl and the behaviours on its resources, as the host calls them.
 */
class MPSSourceImplTest {
    private final TestHost host = new TestHost();
    private FarmXmlService service;
    private MPSSourceImpl source;

    @BeforeEach
    void start() throws Exception {
        // The service is started before the source is built, so its port is already in the
        // configuration.
        service = host.start();
        source = host.source();
    }

    @AfterEach
    void stop() {
        // dispose runs before the services stop. After the disposal test it runs a second time, so
        // a repeated dispose must not throw.
        source.dispose();
        host.stop();
    }

    @Test
    void createsFromConfigurationAndRefusesAnInvalidFarm() {
        assertEquals("Farm1", source.getName());
        // A port that isn't a number must make creating a source fail with ConfigurationException.
        // The source from setup was built earlier and is unaffected.
        host.props.setProperty("farm.services", "localhost:notaport");
        assertThrows(ConfigurationException.class, host::source);
    }

    @Test
    void checksCredentialsWithExpiry() throws Exception {
        AccessTokenValidity ok = source.checkAccessTokenWithExpiry(host.login("alice", "Alice-pw1"));
        assertEquals(AccessTokenValidationResult.SUCCESS, ok.getValidationResult());
        // This password expires in 40 days, outside the warning period. The next user's expiry
        // falls inside it, so that check succeeds with a warning.
        assertEquals(40, ok.getDaysUntilPasswordExpiry());
        AccessTokenValidity near = source.checkAccessTokenWithExpiry(host.login("carol", "Carol-pw1"));
        assertEquals(AccessTokenValidationResult.SUCCESS_IN_EXPIRY_PERIOD, near.getValidationResult());
        assertTrue(near.isPasswordWarningRequired());
        // A wrong password is reported as FAILED rather than thrown.
        assertEquals(AccessTokenValidationResult.FAILED,
                source.checkAccessTokenWithExpiry(host.login("alice", "wrong")).getValidationResult());
    }

    @Test
    void checksTokenWithAccountInfo() throws Exception {
        PasswordBasedToken token = host.login("carol", "Carol-pw1");
        // The account-info check writes the user's SID and group SIDs onto the token it is given.
        assertTrue(source.checkAccessTokenWithAccountInfo(token).getValidationResult().isSuccess());
        assertEquals("S-1-5-21-7-1003", token.getUserSid());
        assertEquals(Arrays.asList("S-1-5-21-7-513", "S-1-5-21-7-2002"), Arrays.asList(token.getGroupSids()));
    }

    @Test
    void fillsInUserIdentity() throws Exception {
        SIDBasedToken alice = new SIDBasedToken("alice", "CORP");
        source.fillInUserIdentityInfo(alice);
        assertEquals("S-1-5-21-7-1001", alice.getUserSid());
        assertEquals(Arrays.asList("S-1-5-21-7-513"), Arrays.asList(alice.getGroupSids()));
        // An unknown user fails as SourceIOException, whose message is the farm's error id.
        SourceIOException e = assertThrows(SourceIOException.class,
                () -> source.fillInUserIdentityInfo(new SIDBasedToken("nobody", "CORP")));
        assertEquals("UserNotFound", e.getMessage());
    }

    @Test
    void getsFullAccountInfoAndLogsUnknownNames() throws Exception {
        // Names may be bare or domain-qualified, and the map is keyed by the name as passed. The
        // unknown name is left out and logged once with its error id instead of failing the call.
        Map info = source.getFullAccountInfo(Arrays.asList("alice", "CORP\\bob", "zed"));
        assertEquals(2, info.size());
        assertEquals("S-1-5-21-7-1002", ((AccountInformation) info.get("CORP\\bob")).getUserSid());
        assertEquals(1, host.count("MPSFarmFacade.XMLService.Log.ErrorRetrievingAccountInfo"));
        assertTrue(host.logged.toString().contains("zed (UserNotFound)"));
    }

    @Test
    void changesPassword() throws Exception {
        PasswordBasedToken stale = host.login("alice", "Stale-pw1");
        // The farm rejects this token's password, so the change fails as an invalid user or old
        // password. The new password "short" is refused as invalid.
        assertEquals(ChangePasswordResult.USER_OR_OLD_INVALID, source.changePassword(stale, "Stale-pw1", "Newpass-12"));
        assertEquals(ChangePasswordResult.NEW_INVALID, source.changePassword(host.login("alice", "Alice-pw1"), "Alice-pw1", "short"));
        PasswordBasedToken token = host.login("alice", "Alice-pw1");
        assertEquals(ChangePasswordResult.SUCCESS, source.changePassword(token, "Alice-pw1", "Newpass-12"));
        // A successful change also updates the token's password, and the new password then
        // validates.
        assertEquals("Newpass-12", token.getPassword());
        assertTrue(source.checkAccessTokenWithExpiry(host.login("alice", "Newpass-12")).getValidationResult().isSuccess());
    }

    @Test
    void listsPublishedResourcesInFolders() throws Exception {
        host.login("alice", "Alice-pw1");
        // Resources are reached through an id query. Each one carries a display path, client
        // types, file extensions and its behaviours.
        Resource notepad = host.byId(source, "Citrix.MPS.App.Farm1.Notepad");
        assertEquals("/Tools", notepad.getAttributeString("Citrix.DisplayPath"));
        assertEquals(Arrays.asList(ClientType.ICA_30, ClientType.RDP), Arrays.asList(notepad.getAttributeValues("Citrix.MPS.AccessClient")));
        assertEquals(Arrays.asList("TXT", "LOG"), Arrays.asList(notepad.getAttributeValues("Citrix.MPS.PlaysFileExtension")));
        assertNotNull(notepad.getBehavior("Citrix.MPS.Launch"));
        assertEquals("http://docs.example.test/handbook.pdf",
                host.byId(source, "Citrix.MPS.Doc.Farm1.Handbook").getAttributeString("Citrix.AccessURL"));
        assertNotNull(host.byId(source, "Citrix.MPS.Desktop.Farm1.DevDesktop").getBehavior("Citrix.MPS.DesktopControl"));
        // A nested folder reports its parent's path, so the Math folder shows /Tools.
        Resource math = host.byId(source, "Citrix.Folder./Tools/Math");
        assertEquals("/Tools", math.getAttributeString("Citrix.DisplayPath"));
        assertEquals(1, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Document").length);
        // The comma makes find give the condition two values, so applications and desktops are
        // counted together.
        assertEquals(9, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Application,Citrix.MPS.Desktop").length);
        // Exactly one partial-enumeration message is logged across all these listings.
        assertEquals(1, host.count("MPSFarmFacade.XMLService.Log.PartialEnumeration"));
    }

    @Test
    void listsReconnectableSessionsAndSessionControl() throws Exception {
        host.login("alice", "Alice-pw1");
        assertEquals(2, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Session").length);
        // Adding a state condition keeps only the disconnected session of the two.
        Resource[] disconnected = host.find(source, "Citrix.ResourceType", "Citrix.MPS.Session", "Citrix.MPS.SessionState", "Disconnected");
        assertEquals(1, disconnected.length);
        assertEquals("Citrix.MPS.Session.Farm1.WS02.3", disconnected[0].getAttributeString("Citrix.Id"));
        Resource[] control = host.find(source, "Citrix.ResourceType", "Citrix.MPS.CurrentSessions");
        // The current-sessions resource carries the session-control behaviour that the disconnect
        // and logoff test uses.
        assertTrue(control[0].getBehavior("Citrix.MPS.SessionControl") instanceof MPSSessionControl);
    }

    @Test
    void launchesAnApplicationAndReconnectsASession() throws Exception {
        host.login("alice", "Alice-pw1");
        // Both launches return the server to connect to: this one of an application, and the next
        // one reconnecting an existing session. Both are recorded in the user's ticket cache.
        MPSLaunchInfo app = launch("Citrix.MPS.App.Farm1.Notepad");
        assertEquals("192.0.2.11", app.getServerAddress());
        assertNotNull(app.getTicket());
        assertNotNull(app.getLaunchReference());
        assertEquals("192.0.2.12", launch("Citrix.MPS.Session.Farm1.SRV02.7").getServerAddress());
        List tickets = TicketCache.getTicketCache(host, "Farm1", host.token).getTicketsAndTags();
        assertEquals(2, tickets.size());
        // Each entry is a String array of tag and then ticket. The application's ticket is
        // expected in the entry at index 1.
        assertEquals(app.getTicket().toString(), ((String[]) tickets.get(1))[1]);
    }

    @Test
    void disconnectsAndLogsOffInvalidatingCachedTickets() throws Exception {
        host.login("alice", "Alice-pw1");
        launch("Citrix.MPS.App.Farm1.Notepad");
        // The tag is kept so that the ticket can be requested again directly after the disconnect.
        String tag = ((String[]) TicketCache.getTicketCache(host, "Farm1", host.token).getTicketsAndTags().get(0))[0];
        MPSSessionControl control = (MPSSessionControl) host.byId(source, "Citrix.MPS.CurrentSessions.Farm1").getBehavior("Citrix.MPS.SessionControl");
        assertTrue(control.disconnectSessions(host));
        assertEquals(2, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Session", "Citrix.MPS.SessionState", "Disconnected").length);
        // A service object for the same farm port, so getTicket can be called directly with the
        // old tag.
        MPSServiceImpl same = new MPSServiceImpl(new MPSConnectionConfig(new ServiceAddress("localhost", service.getPort()), "/xml", null, false));
        TransactionStatusException e = assertThrows(TransactionStatusException.class,
                () -> source.getFarmFacade().getTicket(host, host.token, "ica30", tag, 200, null, same));
        assertEquals("InvalidTicketTag", e.getErrorId());
        assertTrue(control.logoffSessions(host));
        // After logoff, no session of any state remains.
        assertEquals(0, host.find(source, "Citrix.ResourceType", "Citrix.MPS.Session").length);
    }

    @Test
    void powersOffADesktop() throws Exception {
        host.login("alice", "Alice-pw1");
        ((MPSDesktopControl) host.byId(source, "Citrix.MPS.Desktop.Farm1.DevDesktop").getBehavior("Citrix.MPS.DesktopControl")).powerOff(host);
        // Powering off the desktop ends its session and leaves only the session on the other
        // server.
        Resource[] sessions = host.find(source, "Citrix.ResourceType", "Citrix.MPS.Session");
        assertEquals(1, sessions.length);
        assertEquals("Citrix.MPS.Session.Farm1.SRV02.7", sessions[0].getAttributeString("Citrix.Id"));
    }

    @Test
    void describesItselfAndRefusesUseAfterDispose() throws Exception {
        // The source reports major version 3, a description and no child components.
        assertEquals(3, source.getComponentVersionMajor());
        assertNotNull(source.getComponentDescription());
        assertEquals(0, source.getChildComponents().length);
        source.dispose();
        host.login("alice", "Alice-pw1");
        // After dispose, both searching and credential checks throw IllegalStateException, even
        // with a valid login.
        assertThrows(IllegalStateException.class, () -> host.find(source));
        assertThrows(IllegalStateException.class, () -> source.checkAccessTokenWithExpiry(host.token));
    }

    /**
     * Finds the resource by id and launches it for ClientType.ICA_30 with no retry key.
     */
    private MPSLaunchInfo launch(String id) throws Exception {
        return ((MPSLaunch) host.byId(source, id).getBehavior("Citrix.MPS.Launch")).launch(host, ClientType.ICA_30, null);
    }
}
