/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;

public class VappTemplate {

    private final ResourceType resource;

    private VappTemplate(ResourceType resource) {
        this.resource = resource;
    }

    public static VappTemplate getVappTemplateByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        return new VappTemplate(client.get(ref.getHref(), ResourceType.class));
    }

    public ReferenceType getReference() {
        return resource;
    }
}
