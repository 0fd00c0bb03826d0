/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.VmType;

public class VM {

    private final VcloudClient client;
    private final VmType resource;

    VM(VcloudClient client, VmType resource) {
        this.client = client;
        this.resource = resource;
    }

    /** CPUs, memory, disks and network connections, as last read. */
    public VmType getResource() {
        return resource;
    }

    /** Sends back the whole VM description, changed in place. */
    public Task updateVm() throws VCloudException {
        return client.task("PUT", resource.getHref(), resource);
    }
}
