/*
 * The interface part of a gateway NAT rule: a name and an href, bound as XML attributes and built
 * through a small builder. addDnatRule fills it from the gateway interface named by NETWORK_NAME
 * and that interface's network href.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no name given, JAXB uses the default root element name derived from the class name.
 */
@XmlRootElement
public class GatewayNatRuleInterface {
    private String name;
    private String href;

    public String getName() {
        return name;
    }

    @XmlAttribute
    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    @XmlAttribute
    public void setHref(String href) {
        this.href = href;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("name", name)
                .add("href", href)
                .toString();
    }

    /**
     * Each builder starts with both fields null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String href;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder href(String href) {
            this.href = href;
            return this;
        }

        /**
         * Copies the current name and href through the setters into a new instance, so one builder
         * can produce several independent objects; unset fields stay null.
         */
        public GatewayNatRuleInterface build() {
            GatewayNatRuleInterface gatewayNatRuleInterface = new GatewayNatRuleInterface();
            gatewayNatRuleInterface.setName(name);
            gatewayNatRuleInterface.setHref(href);
            return gatewayNatRuleInterface;
        }
    }
}
