package brooklyn.location.vmware.vcloud.director;

import brooklyn.location.basic.SshMachineLocation;

import java.util.Map;

/**
 * SSH machine location for vCloud Director VMs. Every flag is passed unchanged to
 * SshMachineLocation.
 */
public class VCloudDirectorSshMachineLocation extends SshMachineLocation {

    /** For LocationSpec, which Brooklyn's location manager builds from. */
    public VCloudDirectorSshMachineLocation() {
    }

    public VCloudDirectorSshMachineLocation(Map flags) {
        super(flags);
    }

}
