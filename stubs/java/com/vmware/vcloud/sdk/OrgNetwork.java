/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.OrgNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;

public class OrgNetwork {

    private final OrgNetworkType resource;

    private OrgNetwork(OrgNetworkType resource) {
        this.resource = resource;
    }

    public static OrgNetwork getOrgNetworkByReference(VcloudClient client, ReferenceType networkRef) throws VCloudException {
        return new OrgNetwork(client.get(networkRef.getHref(), OrgNetworkType.class));
    }

    public ResourceType getResource() {
        return resource;
    }
}
