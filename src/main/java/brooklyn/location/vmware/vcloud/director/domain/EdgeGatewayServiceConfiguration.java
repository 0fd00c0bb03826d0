/*
 * Holds the firewall and NAT sections of an edge gateway configuration for JAXB, mapped to the
 * FirewallService and NatService child elements.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EdgeGatewayServiceConfiguration")
public class EdgeGatewayServiceConfiguration {
    private FirewallService firewallService;
    private NatService natService;

    /**
     * JAXB needs this no-argument constructor to create the instance before it calls the setters.
     */
    public EdgeGatewayServiceConfiguration() {}

    /**
     * Copies the two references from the given instance, so both objects share the same
     * FirewallService and NatService. A null argument throws NullPointerException.
     */
    public EdgeGatewayServiceConfiguration(EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration) {
        this.firewallService = edgeGatewayServiceConfiguration.getFirewallService();
        this.natService = edgeGatewayServiceConfiguration.getNatService();
    }

    public FirewallService getFirewallService() {
        return firewallService;
    }

    @XmlElement(name = "FirewallService")
    public void setFirewallService(FirewallService firewallService) {
        this.firewallService = firewallService;
    }

    public NatService getNatService() {
        return natService;
    }

    @XmlElement(name = "NatService")
    public void setNatService(NatService natService) {
        this.natService = natService;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("firewallService", firewallService)
                .add("natService", natService)
                .toString();
    }
}
