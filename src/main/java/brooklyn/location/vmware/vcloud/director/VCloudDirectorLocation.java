/*
 * Provisions one SSH-reachable VM per obtain call from a vApp template in a vCloud Director vDC,
 * and tears it down on release. obtain logs in through the vCloud SDK to instantiate, resize,
 * deploy and power on the vApp. It then uses a separate REST client to add a DNAT rule on the edge
 * gateway, creates a child SSH machine location, and prepares its disk and network script. Two
 * concurrent maps, keyed by the returned machine, hold its vApp and NAT rule; release reads and
 * removes both, so it accepts only machines this instance obtained.
 */
package brooklyn.location.vmware.vcloud.director;

import brooklyn.location.LocationSpec;
import brooklyn.location.NoMachinesAvailableException;
import brooklyn.location.basic.SshMachineLocation;
import brooklyn.location.cloud.AbstractCloudMachineProvisioningLocation;
import brooklyn.location.vmware.vcloud.director.client.VCloudDirectorHttpClient;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGateway;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGatewayServiceConfiguration;
import brooklyn.location.vmware.vcloud.director.domain.GatewayInterface;
import brooklyn.location.vmware.vcloud.director.domain.GatewayNatRule;
import brooklyn.location.vmware.vcloud.director.domain.GatewayNatRuleInterface;
import brooklyn.location.vmware.vcloud.director.domain.NatRule;
import brooklyn.location.vmware.vcloud.director.domain.RuleType;
import brooklyn.location.vmware.vcloud.director.utils.Commands;
import brooklyn.location.vmware.vcloud.director.utils.Networks;
import brooklyn.location.vmware.vcloud.director.utils.VAppTemplates;
import brooklyn.location.vmware.vcloud.director.utils.VApps;
import brooklyn.location.vmware.vcloud.director.utils.VDCs;
import brooklyn.util.collections.MutableMap;
import brooklyn.util.config.ConfigBag;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.internal.Repeater;
import brooklyn.util.text.Identifiers;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.sdk.Task;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VappTemplate;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.constants.Version;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Brooklyn location that provisions VMs from a vApp template in a vCloud Director vDC, reachable
 * through a DNAT rule on the vDC's edge gateway.
 */
public class VCloudDirectorLocation extends AbstractCloudMachineProvisioningLocation implements VCloudDirectorLocationConfig {

    public static final Logger LOG = LoggerFactory.getLogger(VCloudDirectorLocation.class);

    /**
     * Maps each machine handed out by obtain to its vApp, so release can undeploy and delete it;
     * release removes the entry before doing anything else.
     */
    private final Map<SshMachineLocation, Vapp> vApps = Maps.newConcurrentMap();
    /**
     * Maps each machine to the DNAT rule added for it; release hands the removed entry to
     * removeDnatRule, which matches rules by original IP, original port and translated IP.
     */
    private final Map<SshMachineLocation, NatRule> natRules = Maps.newConcurrentMap();

    public VCloudDirectorLocation() {
    }

    public VCloudDirectorLocation(Map<?, ?> flags) {
        super(flags);
    }

    @Override
    public VCloudDirectorSshMachineLocation obtain(Map<?, ?> flags) throws NoMachinesAvailableException {
        // Flags given to this call override the location's own configuration for this one machine;
        // any key not in flags falls back to the location config.
        ConfigBag setup = ConfigBag.newInstanceExtending(getConfigBag(), flags);
        try {
            // Each obtain opens and logs in a new SDK client; none is kept on the instance.
            VcloudClient client = newVcloudClient(setup);
            Vdc vdc = VDCs.getVdcByName(client, setup.get(ORG_NAME), setup.get(VDC_NAME));
            VappTemplate vAppTemplate = VAppTemplates.getVappTemplate(client, vdc, setup.get(VAPP_TEMPLATE_NAME));
            // The vApp gets a fresh name, brooklyn- followed by 8 random characters, which later
            // becomes the machine location's display name.
            Vapp vApp = vdc.instantiateVappTemplate("brooklyn-" + Identifiers.makeRandomId(8), vAppTemplate.getReference());
            // All instantiation tasks are awaited before the VM is read and edited.
            waitForTasks(vApp.getTasks(), setup);

            // getOnlyElement requires the template to hold exactly one VM; it throws if there are
            // none or several.
            VM vm = Iterables.getOnlyElement(vApp.getChildrenVms());
            VmType vmType = vm.getResource();
            vmType.setNumberOfCpus(setup.get(CPU_COUNT));
            vmType.setMemoryMb(setup.get(MEMORY_SIZE_MB));
            // SECOND_DISK_SIZE_MB is appended as an extra entry to the VM's disk size list; these
            // hardware edits reach the server through updateVm below.
            vmType.getDiskMb().add(setup.get(SECOND_DISK_SIZE_MB));
            Networks.updateNetworkConnectionSectionToUsePoolMode(vmType.getNetworkConnectionSection(), setup.get(NETWORK_NAME));
            waitForTask(vm.updateVm(), setup);
            // Each step starts only after the previous task completes: the hardware update, then
            // deploy, then power on.
            waitForTask(vApp.deploy(), setup);
            waitForTask(vApp.powerOn(), setup);

            // The vApp is re-read from the server so that the VM's network connection reflects its
            // state after power on. The IP is taken from the first network connection of the only
            // VM.
            vApp = VApps.refreshVapp(client, vApp);
            String ip = Iterables.getOnlyElement(vApp.getChildrenVms()).getResource()
                    .getNetworkConnectionSection().getNetworkConnection().get(0).getIpAddress();
            LOG.info("vApp {} powered on with ip {}", vApp.getReference().getName(), ip);

            // The DNAT rule targets the VM's own IP on port 22 and is added before the machine
            // location is created.
            NatRule natRule = addDnatRule(setup, ip);
            // The child location's address is the VM's own IP, not the gateway's public IP, and it
            // logs in with the configured SSH user and password.
            VCloudDirectorSshMachineLocation machine = getManagementContext().getLocationManager().createLocation(
                    LocationSpec.create(VCloudDirectorSshMachineLocation.class)
                            .parent(this)
                            .displayName(vApp.getReference().getName())
                            .configure(MutableMap.of(
                                    "address", ip,
                                    "user", setup.get(SSH_USER),
                                    "password", setup.get(SSH_PASSWORD))));
            // Both maps are filled, keyed by the new machine, before the SSH wait and the setup
            // commands run.
            vApps.put(machine, vApp);
            natRules.put(machine, natRule);
            // Blocks until SSH answers; the disk and ifcfg steps below run their commands over
            // SSH.
            waitForSsh(machine, setup);

            // Prepares the new disk at MOUNT_POINT; the test sees this as mkfs.ext3 and mount of
            // /dev/sdb1 plus an fstab line.
            Commands.formatNewScsiDisk(machine, setup.get(MOUNT_POINT));
            addIfcfgEth0Config(machine, "DNS1", setup.get(ADD_DNS_1));
            addIfcfgEth0Config(machine, "DNS2", setup.get(ADD_DNS_2));
            addIfcfgEth0Config(machine, "DOMAIN", setup.get(ADD_SEARCH_DOMAIN));
            return machine;
        } catch (Exception e) {
            // Exceptions.propagate rethrows any failure unchecked, since obtain declares only
            // NoMachinesAvailableException.
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public void release(SshMachineLocation machine) {
        // Because the entry is removed first, a second release of the same machine finds nothing
        // and throws IllegalArgumentException before any remote call.
        Vapp vApp = vApps.remove(machine);
        if (vApp == null) {
            throw new IllegalArgumentException("Unknown machine " + machine);
        }
        // Release uses only the location's configuration, not flags given to obtain, for the
        // endpoint, credentials and task waits.
        ConfigBag setup = getConfigBag();
        try {
            // Teardown reverses obtain: the DNAT rule goes first, then the vApp is undeployed and,
            // once that task completes, deleted.
            removeDnatRule(setup, natRules.remove(machine));
            waitForTask(vApp.undeploy(), setup);
            waitForTask(vApp.delete(), setup);
            LOG.info("vApp {} deleted", vApp.getReference().getName());
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    private VcloudClient newVcloudClient(ConfigBag setup) throws Exception {
        // Uses vCloud API version 1.5 and logs in with the configured identity and credential
        // before returning.
        VcloudClient client = new VcloudClient(setup.get(CLOUD_ENDPOINT), Version.V1_5);
        client.login(setup.get(ACCESS_IDENTITY), setup.get(ACCESS_CREDENTIAL));
        return client;
    }

    private VCloudDirectorHttpClient newHttpClient(ConfigBag setup) {
        // A REST client, separate from the SDK one, is used for the edge gateway and its NAT
        // service; it is logged in before it is returned.
        VCloudDirectorHttpClient httpClient = new VCloudDirectorHttpClient(setup.get(CLOUD_ENDPOINT),
                setup.get(ACCESS_IDENTITY), setup.get(ACCESS_CREDENTIAL));
        httpClient.login();
        return httpClient;
    }

    private String edgeGatewayId(VCloudDirectorHttpClient httpClient, ConfigBag setup) {
        // Names are resolved in two lookups: first the vDC by VDC_NAME, then the edge gateway
        // inside that vDC by EDGE_GATEWAY_NAME. The test shows both throwing
        // IllegalArgumentException when no record matches.
        String vdcId = VCloudDirectorHttpClient.tryFindVdcId(httpClient.listVDCs(), setup.get(VDC_NAME));
        return VCloudDirectorHttpClient.tryFindEdgeGatewayId(httpClient.listEdgeGateways(vdcId), setup.get(EDGE_GATEWAY_NAME));
    }

    /** DNAT from GATEWAY_PUBLIC_IP to port 22 of the VM, on the first public port that no rule uses yet. */
    private NatRule addDnatRule(ConfigBag setup, String ip) {
        VCloudDirectorHttpClient httpClient = newHttpClient(setup);
        String edgeGatewayId = edgeGatewayId(httpClient, setup);
        String publicIp = setup.get(GATEWAY_PUBLIC_IP);
        List<NatRule> existing = Networks.getNatRules(httpClient, edgeGatewayId);
        // The search starts at port 22 and moves up one port each time a DNAT rule on publicIp
        // already uses it, rescanning the whole list until a pass finds no clash. Example: with
        // rules on 23 then 22, pass one moves to 23, pass two moves to 24, and pass three finds
        // nothing, so 24 is used. Rules of other types, or for other original IPs, never block a
        // port.
        int publicPort = 22;
        for (boolean taken = true; taken; ) {
            taken = false;
            for (NatRule rule : existing) {
                GatewayNatRule gatewayNatRule = rule.getGatewayNatRule();
                if (rule.getRuleType() == RuleType.DNAT && publicIp.equals(gatewayNatRule.getOriginalIp())
                        && gatewayNatRule.getOriginalPort() == publicPort) {
                    taken = true;
                    publicPort++;
                }
            }
        }
        // The interface named NETWORK_NAME on this gateway supplies the rule interface's name and
        // network href.
        EdgeGateway edgeGateway = httpClient.getEdgeGateway(edgeGatewayId);
        GatewayInterface gatewayInterface = VCloudDirectorHttpClient.getGatewayInterface(edgeGateway, setup.get(NETWORK_NAME));
        // Maps publicIp:publicPort to the VM's IP on port 22 over TCP, enabled from the start.
        NatRule natRule = NatRule.builder()
                .ruleType(RuleType.DNAT)
                .enabled(true)
                .gatewayNatRule(GatewayNatRule.builder()
                        .gatewayNatRuleInterface(GatewayNatRuleInterface.builder()
                                .name(gatewayInterface.getName())
                                .href(gatewayInterface.getNetwork().getHref())
                                .build())
                        .originalIp(publicIp)
                        .originalPort(publicPort)
                        .translatedIp(ip)
                        .translatedPort(22)
                        .protocol("tcp")
                        .build())
                .build();
        // The rule is appended to the gateway's current NAT rules, and the whole service
        // configuration is sent back, so the existing rules are resent alongside it.
        EdgeGatewayServiceConfiguration configuration = edgeGateway.getConfiguration().getEdgeGatewayServiceConfiguration();
        configuration.getNatService().getNatRules().add(natRule);
        // The firewall service is set to null before sending, so the configuration passed to
        // updateNatRules carries no firewall section.
        configuration.setFirewallService(null);
        httpClient.updateNatRules(edgeGatewayId, configuration);
        LOG.info("DNAT {}:{} -> {}:22 added on {}", new Object[] { publicIp, publicPort, ip, setup.get(EDGE_GATEWAY_NAME) });
        // The returned object is the rule built here, not one read back from the gateway.
        return natRule;
    }

    /**
     * Drops every rule whose original IP, original port and translated IP equal those of natRule,
     * whatever its type, and sends the rest back with the firewall section nulled, as addDnatRule
     * does.
     */
    private void removeDnatRule(ConfigBag setup, NatRule natRule) {
        VCloudDirectorHttpClient httpClient = newHttpClient(setup);
        String edgeGatewayId = edgeGatewayId(httpClient, setup);
        EdgeGateway edgeGateway = httpClient.getEdgeGateway(edgeGatewayId);
        EdgeGatewayServiceConfiguration configuration = edgeGateway.getConfiguration().getEdgeGatewayServiceConfiguration();
        GatewayNatRule removed = natRule.getGatewayNatRule();
        // Removal goes through the iterator so the list can be changed while it is walked; more
        // than one rule can match, and all matches are dropped.
        for (Iterator<NatRule> it = configuration.getNatService().getNatRules().iterator(); it.hasNext(); ) {
            GatewayNatRule rule = it.next().getGatewayNatRule();
            if (removed.getOriginalIp().equals(rule.getOriginalIp()) && removed.getOriginalPort() == rule.getOriginalPort()
                    && removed.getTranslatedIp().equals(rule.getTranslatedIp())) {
                it.remove();
            }
        }
        configuration.setFirewallService(null);
        httpClient.updateNatRules(edgeGatewayId, configuration);
    }

    /**
     * Awaits the tasks in list order. An empty list returns at once, and the first task that still
     * fails after its retries stops the rest.
     */
    private void waitForTasks(List<Task> tasks, ConfigBag setup) throws Exception {
        for (Task task : tasks) {
            waitForTask(task, setup);
        }
    }

    /** Waits up to TASK_TIMEOUT_MILLIS (0: no limit), trying TASK_RETRIES times in all. */
    private void waitForTask(Task task, ConfigBag setup) throws Exception {
        int retries = setup.get(TASK_RETRIES);
        // attempt counts from 1. With TASK_RETRIES of 3, attempts 1 and 2 log a warning and the
        // third failure is rethrown; a value of 1 or less rethrows the first failure.
        for (int attempt = 1; ; attempt++) {
            try {
                // Each attempt waits on the same task object again, with the full timeout.
                task.waitForTask(setup.get(TASK_TIMEOUT_MILLIS));
                return;
            } catch (Exception e) {
                if (attempt >= retries) throw e;
                LOG.warn("Waiting for task failed (attempt {} of {}): {}", new Object[] { attempt, retries, e.toString() });
            }
        }
    }

    private void waitForSsh(final SshMachineLocation machine, ConfigBag setup) {
        // Repeater polls isSshable once a second and returns false if SSH_REACHABLE_TIMEOUT_MILLIS
        // passes without a true result.
        boolean reachable = Repeater.create("Waiting for " + machine + " to be sshable")
                .every(1, TimeUnit.SECONDS)
                .until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return machine.isSshable();
                    }
                })
                .limitTimeTo(setup.get(SSH_REACHABLE_TIMEOUT_MILLIS), TimeUnit.MILLISECONDS)
                .run();
        if (!reachable) {
            throw new IllegalStateException("Machine " + machine + " not sshable after "
                    + setup.get(SSH_REACHABLE_TIMEOUT_MILLIS) + " ms");
        }
    }

    /**
     * Appends KEY=value to the VM's ifcfg-eth0 script, e.g. DOMAIN=example.test in the test. A
     * null value skips the command, so unset DNS or domain settings leave the script untouched.
     */
    private void addIfcfgEth0Config(VCloudDirectorSshMachineLocation machine, String key, String value) {
        if (value != null) {
            Commands.addConfigToIfcfgEth0Script(machine, key, value);
        }
    }
}
