/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

public class VCloudException extends Exception {

    public VCloudException(String message) {
        super(message);
    }

    public VCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
