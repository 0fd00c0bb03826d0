/*
 * Models one NatRule element for JAXB: an id, a DNAT or SNAT type, an enabled flag, and the nested
 * GatewayNatRule that holds addresses and ports. Like GatewayNatRule, it can be filled by JAXB
 * through setters or assembled in code with builder(). NatService keeps a list of these.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "ruleType", "enabled", "id", "gatewayNatRule" })
public class NatRule {
    private String id;
    private RuleType ruleType;
    private boolean isEnabled;
    private GatewayNatRule gatewayNatRule;

    public NatRule() {}

    // Reached only through Builder.build().
    private NatRule(String id, RuleType ruleType, boolean enabled, GatewayNatRule gatewayNatRule) {
        this.id = id;
        this.ruleType = ruleType;
        this.isEnabled = enabled;
        this.gatewayNatRule = gatewayNatRule;
    }

    public String getId() {
        return id;
    }

    @XmlElement(name = "Id")
    public void setId(String id) {
        this.id = id;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    @XmlElement(name = "RuleType")
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @XmlElement(name = "IsEnabled")
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public GatewayNatRule getGatewayNatRule() {
        return gatewayNatRule;
    }

    @XmlElement(name = "GatewayNatRule")
    public void setGatewayNatRule(GatewayNatRule gatewayNatRule) {
        this.gatewayNatRule = gatewayNatRule;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("ruleType", ruleType)
                .add("isEnabled", isEnabled)
                .add("gatewayNatRule", gatewayNatRule)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    // Each method stores one value and returns this builder. When a method is not called, enabled
    // defaults to false and the other fields to null. build() requires none of them.
    public static class Builder {
        private String id;
        private RuleType ruleType;
        private boolean enabled;
        private GatewayNatRule gatewayNatRule;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ruleType(RuleType ruleType) {
            this.ruleType = ruleType;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder gatewayNatRule(GatewayNatRule gatewayNatRule) {
            this.gatewayNatRule = gatewayNatRule;
            return this;
        }

        public NatRule build() {
            return new NatRule(
                    id,
                    ruleType,
                    enabled,
                    gatewayNatRule
            );
        }
    }
}
