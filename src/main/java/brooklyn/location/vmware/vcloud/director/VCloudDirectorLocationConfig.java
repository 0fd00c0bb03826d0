/*
 * Declares the settings a vCloud Director location reads, as typed ConfigKeys added to the generic
 * cloud location keys. Each constant pairs a lookup name and a description with a default value.
 * ADD_DNS_2 and ADD_SEARCH_DOMAIN are built without a default, so they hold no value unless one is
 * set.
 */
package brooklyn.location.vmware.vcloud.director;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.ConfigKeys;
import brooklyn.location.cloud.CloudLocationConfig;

public interface VCloudDirectorLocationConfig extends CloudLocationConfig {

    /**
     * CPU count per VM, read as an Integer and defaulting to 1.
     */
    ConfigKey<Integer> CPU_COUNT = ConfigKeys.newIntegerConfigKey("cpuCount", "Number of CPUs per VM", 1);
    /**
     * Built with the generic newConfigKey so the value is a Long, in MB, defaulting to 2048.
     */
    ConfigKey<Long> MEMORY_SIZE_MB = ConfigKeys.newConfigKey(Long.class, "memorySize", "Memory (in MB) per VM", 2048L);

    /**
     * The org, VDC, template, network and edge gateway keys are plain names, each with a fixed
     * default that is used unless the location overrides it.
     */
    ConfigKey<String> ORG_NAME = ConfigKeys.newStringConfigKey("org.name",
            "Override the Org name configured (default 'ExampleOrg')", "ExampleOrg");

    ConfigKey<String> VDC_NAME = ConfigKeys.newStringConfigKey("vdc.name",
            "Override the VDC name configured (default 'ExampleOrg PAYG VDC 01')", "ExampleOrg PAYG VDC 01");

    ConfigKey<String> VAPP_TEMPLATE_NAME = ConfigKeys.newStringConfigKey("vapp.template.name",
            "Override the vAppTemplate name configured (default 'brooklyn-cdh')", "brooklyn-cdh");

    ConfigKey<String> NETWORK_NAME = ConfigKeys.newStringConfigKey("network.name",
            "Override the network name configured (default 'INTERNET')", "INTERNET");

    ConfigKey<String> EDGE_GATEWAY_NAME = ConfigKeys.newStringConfigKey("edge.gateway.name",
            "Override the edge gateway name configured (default 'ExampleOrg-vSEG-01')", "ExampleOrg-vSEG-01");

    ConfigKey<String> GATEWAY_PUBLIC_IP = ConfigKeys.newStringConfigKey("gateway.public.ip",
            "Override the gateway's public ip used as gateway for CDH cluster (default '203.0.113.44')", "203.0.113.44");

    ConfigKey<String> SSH_USER = ConfigKeys.newStringConfigKey("ssh.user",
            "Override the ssh user name configured (default 'root')", "root");

    ConfigKey<String> SSH_PASSWORD = ConfigKeys.newStringConfigKey("ssh.password",
            "Override the ssh user password configured (default 'CHANGE_ME')", "CHANGE_ME");

    /**
     * Five minutes by default.
     */
    ConfigKey<Long> SSH_REACHABLE_TIMEOUT_MILLIS = ConfigKeys.newLongConfigKey("ssh.reachable.timeout",
            "how long to wait for the machine to be sshable, in millis", 5 * 60 * 1000l);

    /**
     * Defaults to 0 milliseconds. The description states that default too, so the two must be
     * changed together.
     */
    ConfigKey<Long> TASK_TIMEOUT_MILLIS = ConfigKeys.newLongConfigKey("task.timeout",
            "how long to wait for the task to be completed, in millis (default 0)", 0l);

    /**
     * Integer retry count, defaulting to 5 as its description states.
     */
    ConfigKey<Integer> TASK_RETRIES = ConfigKeys.newIntegerConfigKey("task.retries",
            "how many retries to attempt for a given task (default 5)", 5);

    ConfigKey<String> ADD_DNS_1 = ConfigKeys.newStringConfigKey("add.dns1",
            "Override the primary nameserver of the machine (default '8.8.8.8')", "8.8.8.8");

    ConfigKey<String> ADD_DNS_2 = ConfigKeys.newStringConfigKey("add.dns2",
            "Override the secondary nameserver of the machine");

    ConfigKey<String> ADD_SEARCH_DOMAIN = ConfigKeys.newStringConfigKey("add.search.domain",
            "Override the search domain of the machine");

    /**
     * Long size in MB per VM for a second disk, defaulting to 20.
     */
    ConfigKey<Long> SECOND_DISK_SIZE_MB = ConfigKeys.newConfigKey(Long.class, "second.diskSize",
            "Second disk size (in MB) per VM", 20L);

    /**
     * The mount path meant for the second disk sized by SECOND_DISK_SIZE_MB, defaulting to
     * /opt/cloudera.
     */
    ConfigKey<String> MOUNT_POINT = ConfigKeys.newStringConfigKey("mount.point",
            "Override the mountpoint for the second disk on the machine", "/opt/cloudera");

}
