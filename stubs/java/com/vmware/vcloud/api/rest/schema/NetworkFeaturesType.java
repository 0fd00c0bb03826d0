/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

public class NetworkFeaturesType {
    @XmlElement(name = "NatService")
    private NatServiceType natService;

    public void setNatService(NatServiceType natService) {
        this.natService = natService;
    }

    /** The network's services, each under its element name; only the NAT service is held here. */
    public List<JAXBElement<? extends NetworkServiceType>> getNetworkService() {
        List<JAXBElement<? extends NetworkServiceType>> services = new ArrayList<JAXBElement<? extends NetworkServiceType>>();
        if (natService != null) {
            services.add(new JAXBElement<NatServiceType>(
                    new QName("http://www.vmware.com/vcloud/v1.5", "NatService"), NatServiceType.class, natService));
        }
        return services;
    }
}
