/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class NetworkConnectionSectionType {
    @XmlElement(name = "NetworkConnection")
    private List<NetworkConnectionType> networkConnection = new ArrayList<NetworkConnectionType>();

    public List<NetworkConnectionType> getNetworkConnection() {
        return networkConnection;
    }
}
