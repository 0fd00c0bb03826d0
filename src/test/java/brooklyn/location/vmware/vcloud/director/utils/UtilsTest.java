package brooklyn.location.vmware.vcloud.director.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.constants.Version;

import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VCloudDirectorStandIn;

public class UtilsTest {

    private static VCloudDirectorStandIn standIn;
    private static Properties settings;
    private static VcloudClient client;

    @BeforeClass
    public static void start() throws Exception {
        settings = VCloudDirectorStandIn.settings(null);
        // Port 0 lets the system pick a free port; getEndpoint gives the URL with that port.
        standIn = new VCloudDirectorStandIn(0, settings);
        client = new VcloudClient(standIn.getEndpoint(), Version.V1_5);
        // Login must come before any lookup, since the client refuses requests until it holds a
        // session token.
        client.login(settings.getProperty("user"), settings.getProperty("password"));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.close();
    }

    @Test
    public void looksUpOrgVdcAndTemplateByName() throws Exception {
        Vdc vdc = VDCs.getVdcByName(client, settings.getProperty("org"), settings.getProperty("vdc"));
        String template = settings.getProperty("template");
        assertEquals(template, VAppTemplates.getVappTemplate(client, vdc, template).getReference().getName());
    }

    @Test
    public void unknownNamesGiveNoSuchElement() throws Exception {
        Vdc vdc = VDCs.getVdcByName(client, settings.getProperty("org"), settings.getProperty("vdc"));
        // Each lookup runs through call, so checked exceptions turn into IllegalStateException and
        // fail the test; only NoSuchElementException is accepted here.
        for (Runnable lookup : new Runnable[] {
                () -> call(() -> Orgs.getOrganization(client, "other")),
                () -> call(() -> VDCs.getVdcByName(client, settings.getProperty("org"), "other")),
                () -> call(() -> VAppTemplates.getVappTemplate(client, vdc, "other")) }) {
            try {
                lookup.run();
                // Reached only when the lookup returned normally; the catch below does not take
                // AssertionError, so the test fails.
                throw new AssertionError("expected NoSuchElementException");
            } catch (NoSuchElementException e) {
                assertTrue(e.getMessage().contains("other"));
            }
        }
    }

    private interface Lookup {
        Object get() throws Exception;
    }

    private static void call(Lookup lookup) {
        try {
            lookup.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void manualModeSetsTheGivenAddress() throws Exception {
        NetworkConnectionSectionType section = new NetworkConnectionSectionType();
        NetworkConnectionType connection = new NetworkConnectionType();
        connection.setMACAddress("00:50:56:00:00:01");
        section.getNetworkConnection().add(connection);
        // The section holds one connection, so the assertions below read that same object after
        // the update.
        Networks.updateNetworkConnectionSectionToUseManualMode(section, "INTERNET", "127.0.0.20");
        assertEquals("MANUAL", connection.getIpAddressAllocationMode());
        assertEquals("127.0.0.20", connection.getIpAddress());
        assertEquals("INTERNET", connection.getNetwork());
        assertTrue(connection.isIsConnected());
    }
}
