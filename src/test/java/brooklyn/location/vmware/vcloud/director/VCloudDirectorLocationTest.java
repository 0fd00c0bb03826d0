/*
 * Runs VCloudDirectorLocation end to end against a VCloudDirectorStandIn endpoint started once per
 * class, with one management context shared by both tests. obtainRunRelease checks that obtain
 * leaves one vApp, a DNAT rule to the machine's address, and the disk, DNS and domain commands on
 * the VM. It also checks that a command runs over SSH, and that release removes the vApp, the
 * powered-on VM and the NAT rule. The other test checks that an unknown template name makes obtain
 * fail.
 */
package brooklyn.location.vmware.vcloud.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brooklyn.location.LocationSpec;
import brooklyn.location.vmware.vcloud.director.client.VCloudDirectorHttpClient;
import brooklyn.location.vmware.vcloud.director.domain.NatRule;
import brooklyn.location.vmware.vcloud.director.utils.Networks;
import brooklyn.management.internal.LocalManagementContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VCloudDirectorStandIn;
import standin.VmSshStandIn;

public class VCloudDirectorLocationTest {

    private static VCloudDirectorStandIn standIn;
    private static Properties settings;
    private static LocalManagementContext managementContext;

    @BeforeClass
    public static void start() throws Exception {
        // The same settings are passed to the server's constructor and read by the tests, so
        // credentials and names agree on both sides.
        settings = VCloudDirectorStandIn.settings(null);
        standIn = new VCloudDirectorStandIn(0, settings);
        managementContext = new LocalManagementContext();
    }

    @AfterClass
    public static void stop() throws Exception {
        managementContext.terminate();
        standIn.close();
    }

    /**
     * Only the endpoint, credentials, template, gateway public IP, search domain and SSH password
     * are set here. The org, vDC, network, gateway name, SSH user, mount point and DNS1 seen in
     * obtainRunRelease come from the config keys' defaults.
     */
    private VCloudDirectorLocation newLocation(String template) {
        return managementContext.getLocationManager().createLocation(LocationSpec.create(VCloudDirectorLocation.class)
                .configure(VCloudDirectorLocation.CLOUD_ENDPOINT, standIn.getEndpoint())
                .configure(VCloudDirectorLocation.ACCESS_IDENTITY, settings.getProperty("user"))
                .configure(VCloudDirectorLocation.ACCESS_CREDENTIAL, settings.getProperty("password"))
                .configure(VCloudDirectorLocation.VAPP_TEMPLATE_NAME, template)
                .configure(VCloudDirectorLocation.GATEWAY_PUBLIC_IP, settings.getProperty("gateway.public.ip"))
                .configure(VCloudDirectorLocation.ADD_SEARCH_DOMAIN, "example.test")
                .configure(VCloudDirectorLocation.SSH_PASSWORD, settings.getProperty("vm.password")));
    }

    /**
     * Reads the gateway's NAT rules afresh through a new REST client, resolving the vDC and
     * gateway the same way the location does.
     */
    private List<NatRule> natRules() {
        VCloudDirectorHttpClient httpClient = new VCloudDirectorHttpClient(standIn.getEndpoint(),
                settings.getProperty("user"), settings.getProperty("password"));
        httpClient.login();
        String vdcId = VCloudDirectorHttpClient.tryFindVdcId(httpClient.listVDCs(), settings.getProperty("vdc"));
        return Networks.getNatRules(httpClient, VCloudDirectorHttpClient.tryFindEdgeGatewayId(
                httpClient.listEdgeGateways(vdcId), settings.getProperty("edge.gateway")));
    }

    @Test
    public void obtainRunRelease() throws Exception {
        VCloudDirectorLocation location = newLocation(settings.getProperty("template"));
        VCloudDirectorSshMachineLocation machine = location.obtain(Collections.emptyMap());
        assertEquals(1, standIn.getVApps().size());
        VmSshStandIn vm = standIn.getPoweredOnVms().values().iterator().next();
        String ip = machine.getAddress().getHostAddress();
        // get(0) relies on the rule added by obtain being the first on the gateway; the same call
        // returns an empty list after release.
        NatRule dnat = natRules().get(0);
        assertEquals(ip, dnat.getGatewayNatRule().getTranslatedIp());
        assertEquals(settings.getProperty("network"), dnat.getGatewayNatRule().getGatewayNatRuleInterface().getName());
        assertTrue(vm.getCommands().contains("sudo mkfs.ext3 /dev/sdb1"));
        assertTrue(vm.getCommands().contains("sudo mount /dev/sdb1 /opt/cloudera"));
        assertTrue(vm.getCommands().contains("echo '/dev/sdb1 /opt/cloudera ext3 defaults 0 2' | sudo tee -a /etc/fstab"));
        assertTrue(vm.getCommands().contains("echo \"DNS1=8.8.8.8\" | sudo tee -a /etc/sysconfig/network-scripts/ifcfg-eth0"));
        assertTrue(vm.getCommands().contains("echo \"DOMAIN=example.test\" | sudo tee -a /etc/sysconfig/network-scripts/ifcfg-eth0"));

        // execCommands returns the exit status; a 0 plus the recorded uptime command show that SSH
        // reaches the VM.
        assertEquals(0, machine.execCommands("check", Arrays.asList("uptime")));
        assertTrue(vm.getCommands().contains("uptime"));

        location.release(machine);
        assertTrue(standIn.getVApps().isEmpty());
        assertTrue(standIn.getPoweredOnVms().isEmpty());
        assertTrue(natRules().isEmpty());
    }

    /**
     * Passes only if obtain throws NoSuchElementException for a template name the server does not
     * know.
     */
    @Test(expected = NoSuchElementException.class)
    public void unknownTemplateFailsObtain() throws Exception {
        newLocation("no-such-template").obtain(Collections.emptyMap());
    }
}
