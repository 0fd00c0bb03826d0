/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;
import com.vmware.vcloud.api.rest.schema.VmType;

import java.util.ArrayList;
import java.util.List;

public class Vapp {

    private final VcloudClient client;
    private final ResourceType resource;

    Vapp(VcloudClient client, ResourceType resource) {
        this.client = client;
        this.resource = resource;
    }

    public static Vapp getVappByReference(VcloudClient client, ReferenceType vAppRef) throws VCloudException {
        return new Vapp(client, client.get(vAppRef.getHref(), ResourceType.class));
    }

    public ReferenceType getReference() {
        return resource;
    }

    public List<Task> getTasks() {
        List<Task> tasks = new ArrayList<Task>();
        for (ResourceType task : resource.getTask()) {
            tasks.add(new Task(client, task));
        }
        return tasks;
    }

    public List<VM> getChildrenVms() {
        List<VM> vms = new ArrayList<VM>();
        for (VmType vm : resource.getVm()) {
            vms.add(new VM(client, vm));
        }
        return vms;
    }

    /**
     * deploy and undeploy take no arguments here; the SDK's deploy takes power-on, lease and
     * force-customization arguments and its undeploy a power action.
     */
    public Task deploy() throws VCloudException {
        return client.task("POST", resource.getHref() + "/action/deploy", null);
    }

    public Task powerOn() throws VCloudException {
        return client.task("POST", resource.getHref() + "/power/action/powerOn", null);
    }

    public Task undeploy() throws VCloudException {
        return client.task("POST", resource.getHref() + "/action/undeploy", null);
    }

    public Task delete() throws VCloudException {
        return client.task("DELETE", resource.getHref(), null);
    }
}
