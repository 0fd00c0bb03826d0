/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ResourceType;

import java.util.concurrent.TimeoutException;

public class Task {

    private final VcloudClient client;
    private ResourceType resource;

    Task(VcloudClient client, ResourceType resource) {
        this.client = client;
        this.resource = resource;
    }

    /** Polls the task until it succeeds; a timeout of 0 waits without limit. */
    public void waitForTask(long timeoutMillis) throws VCloudException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!"success".equals(resource.getStatus())) {
            if ("error".equals(resource.getStatus()) || "aborted".equals(resource.getStatus())) {
                throw new VCloudException("Task " + resource.getHref() + " ended with " + resource.getStatus());
            }
            if (timeoutMillis > 0 && System.currentTimeMillis() > deadline) {
                throw new TimeoutException("Task " + resource.getHref() + " still " + resource.getStatus());
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new VCloudException("Interrupted waiting for " + resource.getHref(), e);
            }
            resource = client.get(resource.getHref(), ResourceType.class);
        }
    }
}
