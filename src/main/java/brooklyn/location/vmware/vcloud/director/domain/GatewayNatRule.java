/*
 * Holds the gateway side of a NAT rule for JAXB: the interface it applies to, the original and
 * translated address and port, and the protocol. Instances come from two paths. JAXB uses the
 * public no-argument constructor and the annotated setters. Code calls builder(), whose Builder
 * collects values and passes them to the private all-field constructor in build(). NatRule wraps
 * one of these in its GatewayNatRule element.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "gatewayNatRuleInterface", "originalIp", "originalPort", "translatedIp", "translatedPort", "protocol" })
public class GatewayNatRule {
    private GatewayNatRuleInterface gatewayNatRuleInterface;
    private String originalIp;
    // Ports are ints that default to 0 when the element is absent or the matching builder method
    // is not called.
    private int originalPort;
    private String translatedIp;
    private int translatedPort;
    private String protocol;

    public GatewayNatRule() {}

    // Private, so code outside the class builds instances only through Builder or the no-argument
    // constructor and setters. Arguments are stored as given, without checks.
    private GatewayNatRule(GatewayNatRuleInterface gatewayNatRuleInterface, String originalIp, int originalPort,
                           String translatedIp, int translatedPort, String protocol) {
        this.gatewayNatRuleInterface = gatewayNatRuleInterface;
        this.originalIp = originalIp;
        this.originalPort = originalPort;
        this.translatedIp = translatedIp;
        this.translatedPort = translatedPort;
        this.protocol = protocol;
    }

    public GatewayNatRuleInterface getGatewayNatRuleInterface() {
        return gatewayNatRuleInterface;
    }

    @XmlElement(name = "Interface")
    public void setGatewayNatRuleInterface(GatewayNatRuleInterface gatewayNatRuleInterface) {
        this.gatewayNatRuleInterface = gatewayNatRuleInterface;
    }

    public String getOriginalIp() {
        return originalIp;
    }

    @XmlElement(name = "OriginalIp")
    public void setOriginalIp(String originalIp) {
        this.originalIp = originalIp;
    }

    public int getOriginalPort() {
        return originalPort;
    }

    @XmlElement(name = "OriginalPort")
    public void setOriginalPort(int originalPort) {
        this.originalPort = originalPort;
    }

    public String getTranslatedIp() {
        return translatedIp;
    }

    @XmlElement(name = "TranslatedIp")
    public void setTranslatedIp(String translatedIp) {
        this.translatedIp = translatedIp;
    }

    public int getTranslatedPort() {
        return translatedPort;
    }

    @XmlElement(name = "TranslatedPort")
    public void setTranslatedPort(int translatedPort) {
        this.translatedPort = translatedPort;
    }

    public String getProtocol() {
        return protocol;
    }

    @XmlElement(name = "Protocol")
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("gatewayNatRuleInterface", gatewayNatRuleInterface)
                .add("originalIp", originalIp)
                .add("originalPort", originalPort)
                .add("TranslatedIp", translatedIp)
                .add("translatedPort", translatedPort)
                .add("protocol", protocol)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    // Each method overwrites one value and returns the same builder, so calls can chain in any
    // order. Unset fields come out as null or 0; for example, builder().originalIp(x).build()
    // gives originalPort 0 and protocol null.
    public static class Builder {
        private GatewayNatRuleInterface gatewayNatRuleInterface;
        private String originalIp;
        private int originalPort;
        private String translatedIp;
        private int translatedPort;
        private String protocol;

        public Builder originalIp(String originalIp) {
            this.originalIp = originalIp;
            return this;
        }

        public Builder originalPort(int originalPort) {
            this.originalPort = originalPort;
            return this;
        }

        public Builder translatedIp(String translatedIp) {
            this.translatedIp = translatedIp;
            return this;
        }

        public Builder translatedPort(int translatedPort) {
            this.translatedPort = translatedPort;
            return this;
        }

        public Builder gatewayNatRuleInterface(GatewayNatRuleInterface gatewayNatRuleInterface) {
            this.gatewayNatRuleInterface = gatewayNatRuleInterface;
            return this;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * Creates a new rule from the current builder state on each call. Ints and strings are
         * fixed at that moment, while the interface object is shared by reference with the builder
         * and any other rules built from it.
         */
        public GatewayNatRule build() {
            return new GatewayNatRule(
                    gatewayNatRuleInterface,
                    originalIp,
                    originalPort,
                    translatedIp,
                    translatedPort,
                    protocol
            );
        }
    }
}
