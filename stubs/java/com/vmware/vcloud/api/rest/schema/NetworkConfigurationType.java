/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import javax.xml.bind.annotation.XmlElement;

public class NetworkConfigurationType {
    @XmlElement(name = "Features")
    private NetworkFeaturesType features = new NetworkFeaturesType();

    public NetworkFeaturesType getFeatures() {
        return features;
    }
}
