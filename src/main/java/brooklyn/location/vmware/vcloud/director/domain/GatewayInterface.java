/*
 * Describes one gateway interface for JAXB: its names, the network it attaches to, its type, the
 * subnet it takes part in, and its rate-limit and default-route flags. Configuration holds a list
 * of these under its GatewayInterfaces wrapper. Each element maps to a field through an annotated
 * setter.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GatewayInterface {
    private String name;
    private String displayName;
    /**
     * Network and SubnetParticipation are nested elements bound to their own classes; each stays
     * null when its element is missing.
     */
    private Network network;
    private String interfaceType;
    private SubnetParticipation subnetParticipation;
    /**
     * Both flags default to false when their elements are absent.
     */
    private boolean applyRateLimit;
    private boolean useForDefaultRoute;

    public String getName() {
        return name;
    }

    @XmlElement(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @XmlElement(name = "DisplayName")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Network getNetwork() {
        return network;
    }

    @XmlElement(name = "Network")
    public void setNetwork(Network network) {
        this.network = network;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    @XmlElement(name = "InterfaceType")
    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public SubnetParticipation getSubnetParticipation() {
        return subnetParticipation;
    }

    @XmlElement(name = "SubnetParticipation")
    public void setSubnetParticipation(SubnetParticipation subnetParticipation) {
        this.subnetParticipation = subnetParticipation;
    }

    public boolean isApplyRateLimit() {
        return applyRateLimit;
    }

    @XmlElement(name = "ApplyRateLimit")
    public void setApplyRateLimit(boolean applyRateLimit) {
        this.applyRateLimit = applyRateLimit;
    }

    public boolean isUseForDefaultRoute() {
        return useForDefaultRoute;
    }

    @XmlElement(name = "UseForDefaultRoute")
    public void setUseForDefaultRoute(boolean useForDefaultRoute) {
        this.useForDefaultRoute = useForDefaultRoute;
    }

    @Override
    public String toString() {
        // Prints all fields, with the nested network and subnet shown through their own toString.
        return Objects.toStringHelper(this)
                .add("name", name)
                .add("displayName", displayName)
                .add("network", network)
                .add("interfaceType", interfaceType)
                .add("subnetParticipation", subnetParticipation)
                .add("applyRateLimit", applyRateLimit)
                .add("useForDefaultRoute", useForDefaultRoute)
                .toString();
    }
}
