/*
 * Exercises VCloudDirectorHttpClient and the JAXB query records against a VCloudDirectorStandIn
 * endpoint started once for the class. One test runs the client's main walkthrough, then confirms
 * the DNAT rule it leaves is visible both through the REST client and through the vCloud SDK's
 * view of the same network. Other tests check that a wrong password, and unknown or missing names,
 * fail with the expected exception types. A last test checks that QueryResultRecords.main prints
 * the records of a file.xml written to the working directory.
 */
package brooklyn.location.vmware.vcloud.director.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brooklyn.location.vmware.vcloud.director.domain.EdgeGateway;
import brooklyn.location.vmware.vcloud.director.domain.GatewayNatRule;
import brooklyn.location.vmware.vcloud.director.domain.NatRule;
import brooklyn.location.vmware.vcloud.director.domain.QueryResultRecords;
import brooklyn.location.vmware.vcloud.director.domain.RuleType;
import brooklyn.location.vmware.vcloud.director.utils.Networks;

import com.google.common.collect.Iterables;
import com.vmware.vcloud.api.rest.schema.NatRuleType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VCloudDirectorStandIn;

public class VCloudDirectorHttpClientTest {

    private static VCloudDirectorStandIn standIn;
    private static Properties settings;

    @BeforeClass
    public static void start() throws Exception {
        settings = VCloudDirectorStandIn.settings(null);
        standIn = new VCloudDirectorStandIn(0, settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Each call returns a newly logged-in client using the configured credentials.
     */
    private VCloudDirectorHttpClient login() {
        VCloudDirectorHttpClient httpClient = new VCloudDirectorHttpClient(standIn.getEndpoint(),
                settings.getProperty("user"), settings.getProperty("password"));
        httpClient.login();
        return httpClient;
    }

    private String edgeGatewayId(VCloudDirectorHttpClient httpClient) {
        String vdcId = VCloudDirectorHttpClient.tryFindVdcId(httpClient.listVDCs(), settings.getProperty("vdc"));
        return VCloudDirectorHttpClient.tryFindEdgeGatewayId(httpClient.listEdgeGateways(vdcId), settings.getProperty("edge.gateway"));
    }

    @Test
    public void walkthroughAddsDnatRuleSeenByRestAndSdk() throws Exception {
        // main receives the endpoint, user and password; the assertions below depend on it leaving
        // one DNAT rule as the last rule on the configured gateway.
        VCloudDirectorHttpClient.main(new String[] { standIn.getEndpoint(), settings.getProperty("user"), settings.getProperty("password") });

        VCloudDirectorHttpClient httpClient = login();
        String edgeGatewayId = edgeGatewayId(httpClient);
        EdgeGateway edgeGateway = httpClient.getEdgeGateway(edgeGatewayId);
        // getLast picks the rule the walkthrough appended.
        NatRule rule = Iterables.getLast(Networks.getNatRules(httpClient, edgeGatewayId));
        GatewayNatRule gatewayNatRule = rule.getGatewayNatRule();
        assertEquals(RuleType.DNAT, rule.getRuleType());
        assertEquals("203.0.113.44", gatewayNatRule.getOriginalIp());
        assertEquals(8080, gatewayNatRule.getOriginalPort());
        assertEquals("192.168.2.111", gatewayNatRule.getTranslatedIp());
        assertEquals("INTERNET", gatewayNatRule.getGatewayNatRuleInterface().getName());
        // The rule's interface href must equal the network href of the gateway interface named
        // INTERNET, which ties the rule to that network.
        assertEquals(VCloudDirectorHttpClient.getGatewayInterface(edgeGateway, "INTERNET").getNetwork().getHref(),
                gatewayNatRule.getGatewayNatRuleInterface().getHref());

        // the org network's NAT service, read through the SDK, holds the same rule
        VcloudClient client = new VcloudClient(standIn.getEndpoint(), Version.V1_5);
        client.login(settings.getProperty("user"), settings.getProperty("password"));
        // Only the href is set on the reference, and it is all getNATRulesFromNetwork is given to
        // find the network.
        ReferenceType network = new ReferenceType();
        network.setHref(gatewayNatRule.getGatewayNatRuleInterface().getHref());
        List<NatRuleType> sdkRules = Networks.getNATRulesFromNetwork(client, network);
        // Equal ids show the SDK sees the same rule the REST client reported, as the last entry in
        // both lists.
        assertEquals(rule.getId(), Iterables.getLast(sdkRules).getId());
        // The isolated network's href is built from its name with UUID.nameUUIDFromBytes over the
        // UTF-8 bytes, so the same name always gives the same href; that network must show no NAT
        // rules.
        network.setHref(standIn.getEndpoint() + "/network/" + UUID.nameUUIDFromBytes(
                settings.getProperty("network.isolated").getBytes(StandardCharsets.UTF_8)));
        assertTrue(Networks.getNATRulesFromNetwork(client, network).isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void loginWithWrongPasswordFails() {
        // A wrong password makes login throw IllegalStateException.
        new VCloudDirectorHttpClient(standIn.getEndpoint(), settings.getProperty("user"), "wrong").login();
    }

    @Test
    public void lookupsFailOnUnknownOrMissingNames() {
        VCloudDirectorHttpClient httpClient = login();
        // An unknown vDC name and an empty record list both raise IllegalArgumentException; an
        // unknown interface name on a real gateway raises IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> VCloudDirectorHttpClient.tryFindVdcId(httpClient.listVDCs(), "other"));
        // A records object whose only populated list is an empty OrgVdcRecord list, used for both
        // name lookups.
        QueryResultRecords none = new QueryResultRecords();
        none.setOrgVdcRecords(new ArrayList<>());
        assertThrows(IllegalArgumentException.class, () -> VCloudDirectorHttpClient.tryFindVdcId(none, settings.getProperty("vdc")));
        assertThrows(IllegalArgumentException.class, () -> VCloudDirectorHttpClient.tryFindEdgeGatewayId(none, "gw"));
        EdgeGateway edgeGateway = httpClient.getEdgeGateway(edgeGatewayId(httpClient));
        assertThrows(IllegalStateException.class, () -> VCloudDirectorHttpClient.getGatewayInterface(edgeGateway, "other"));
    }

    /**
     * Passes when call throws an Exception of the given type. It fails with the exception text
     * when another type is thrown, and with AssertionError when call returns normally. Because
     * call is a Runnable, only unchecked exceptions can reach the catch.
     */
    private static void assertThrows(Class<? extends Exception> type, Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
            return;
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }

    @Test
    public void queryResultRecordsMainPrintsFileXml() throws Exception {
        // file.xml is written relative to the working directory, where QueryResultRecords.main,
        // called with no arguments, is expected to find it. The finally block restores System.out
        // and deletes the file even if main throws.
        File file = new File("file.xml");
        Files.write(file.toPath(), ("<QueryResultRecords xmlns=\"http://www.vmware.com/vcloud/v1.5\" total=\"2\">"
                + "<Link href=\"https://vcd.test/api/next\"/>"
                + "<OrgVdcRecord name=\"vdc-a\" href=\"https://vcd.test/api/vdc/1\"/>"
                + "<EdgeGatewayRecord name=\"gw-a\" href=\"https://vcd.test/api/admin/edgeGateway/2\"/>"
                + "<OrgVdcNetworkRecord name=\"net-a\" href=\"https://vcd.test/api/network/3\"/>"
                + "</QueryResultRecords>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush on the replacement stream pushes println output into the buffer without an
        // explicit flush.
        System.setOut(new PrintStream(out, true));
        try {
            QueryResultRecords.main(new String[0]);
        } finally {
            System.setOut(stdout);
            file.delete();
        }
        String printed = out.toString();
        // The printout must contain the total attribute, each record's name and the link's href.
        for (String expected : new String[] { "total=2", "vdc-a", "gw-a", "net-a", "https://vcd.test/api/next" }) {
            assertTrue(printed, printed.contains(expected));
        }
    }
}
