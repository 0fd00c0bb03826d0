/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Vdc {

    private final VcloudClient client;
    private final ResourceType resource;

    private Vdc(VcloudClient client, ResourceType resource) {
        this.client = client;
        this.resource = resource;
    }

    public static Vdc getVdcByReference(VcloudClient client, ReferenceType vdcRef) throws VCloudException {
        return new Vdc(client, client.get(vdcRef.getHref(), ResourceType.class));
    }

    public Collection<ReferenceType> getVappTemplateRefs() {
        List<ReferenceType> refs = new ArrayList<ReferenceType>();
        for (ReferenceType link : resource.getLink()) {
            if (link.getType().endsWith(".vAppTemplate+xml")) {
                refs.add(link);
            }
        }
        return refs;
    }

    /** Creates a vApp named vAppName from the template; its creation tasks are in getTasks(). */
    public Vapp instantiateVappTemplate(String vAppName, ReferenceType vAppTemplateRef) throws VCloudException {
        ResourceType params = new ResourceType();
        params.setName(vAppName);
        params.getLink().add(vAppTemplateRef);
        return new Vapp(client, client.call("POST", resource.getHref() + "/action/instantiateVAppTemplate",
                params, ResourceType.class));
    }
}
