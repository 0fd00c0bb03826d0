/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;

public class Organization {

    private final ResourceType resource;

    private Organization(ResourceType resource) {
        this.resource = resource;
    }

    public static Organization getOrganizationByReference(VcloudClient client, ReferenceType orgRef) throws VCloudException {
        return new Organization(client.get(orgRef.getHref(), ResourceType.class));
    }

    /** Null when the org has no vDC of that name. */
    public ReferenceType getVdcRefByName(String vdcName) {
        for (ReferenceType link : resource.getLink()) {
            if (link.getType().endsWith(".vdc+xml") && link.getName().equals(vdcName)) {
                return link;
            }
        }
        return null;
    }
}
