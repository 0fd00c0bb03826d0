/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OrgNetwork")
public class OrgNetworkType extends ResourceType {
    @XmlElement(name = "Configuration")
    private NetworkConfigurationType configuration = new NetworkConfigurationType();

    public NetworkConfigurationType getConfiguration() {
        return configuration;
    }
}
