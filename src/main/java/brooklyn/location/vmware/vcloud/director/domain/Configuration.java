/*
 * Binds the Configuration element of an edge gateway document to Java through JAXB. The
 * annotations sit on the setters, so unmarshalling fills each field through them. It holds a
 * backing config string, two flags, the nested EdgeGatewayServiceConfiguration that carries the
 * firewall and NAT services, and the list of gateway interfaces. Each field stays null or false
 * until its element is read or its setter is called.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Configuration {
    private String gatewayBackingConfig;
    /**
     * Primitive flags read as false when their element is absent, so a missing element can't be
     * told apart from an explicit false.
     */
    private boolean haEnabled;
    private boolean useDefaultRouteForDnsRelay;
    private EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration;
    private List<GatewayInterface> gatewayInterfaces;

    public String getGatewayBackingConfig() {
        return gatewayBackingConfig;
    }

    @XmlElement(name = "GatewayBackingConfig")
    public void setGatewayBackingConfig(String gatewayBackingConfig) {
        this.gatewayBackingConfig = gatewayBackingConfig;
    }

    public boolean isHaEnabled() {
        return haEnabled;
    }

    @XmlElement(name = "HaEnabled")
    public void setHaEnabled(boolean haEnabled) {
        this.haEnabled = haEnabled;
    }

    public boolean isUseDefaultRouteForDnsRelay() {
        return useDefaultRouteForDnsRelay;
    }

    @XmlElement(name = "UseDefaultRouteForDnsRelay")
    public void setUseDefaultRouteForDnsRelay(boolean useDefaultRouteForDnsRelay) {
        this.useDefaultRouteForDnsRelay = useDefaultRouteForDnsRelay;
    }

    public EdgeGatewayServiceConfiguration getEdgeGatewayServiceConfiguration() {
        return edgeGatewayServiceConfiguration;
    }

    @XmlElement(name = "EdgeGatewayServiceConfiguration")
    public void setEdgeGatewayServiceConfiguration(EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration) {
        this.edgeGatewayServiceConfiguration = edgeGatewayServiceConfiguration;
    }

    public List<GatewayInterface> getGatewayInterfaces() {
        return gatewayInterfaces;
    }

    /**
     * The list sits inside a GatewayInterfaces wrapper element, with one GatewayInterface child
     * per entry. The field stays null when neither the wrapper nor the setter supplies it.
     */
    @XmlElementWrapper(name = "GatewayInterfaces")
    @XmlElement(name = "GatewayInterface")
    public void setGatewayInterfaces(List<GatewayInterface> gatewayInterfaces) {
        this.gatewayInterfaces = gatewayInterfaces;
    }

    @Override
    public String toString() {
        // Prints only the three scalar fields, not the nested service configuration or the
        // interface list.
        return Objects.toStringHelper(this)
                .add("gatewayBackingConfig", gatewayBackingConfig)
                .add("haEnabled", haEnabled)
                .add("useDefaultRouteForDnsRelay", useDefaultRouteForDnsRelay)
                .toString();
    }
}
