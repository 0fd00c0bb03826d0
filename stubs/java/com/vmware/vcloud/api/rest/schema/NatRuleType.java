/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import javax.xml.bind.annotation.XmlElement;

public class NatRuleType {
    @XmlElement(name = "RuleType")
    private String ruleType;
    @XmlElement(name = "Id")
    private String id;

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
