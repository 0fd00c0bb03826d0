/*
 * Binds a NatService element: an enabled flag and the NAT rules, which are listed as repeated
 * NatRule children directly beneath it.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NatService {
    private boolean isEnabled;
    /**
     * Starts as an empty ArrayList, so getNatRules returns a non-null list that can be added to
     * until the setter replaces it. The setter stores whatever list it is given, including null.
     */
    private List<NatRule> natRules = Lists.newArrayList();

    public boolean isEnabled() {
        return isEnabled;
    }

    @XmlElement(name = "IsEnabled")
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public List<NatRule> getNatRules() {
        return natRules;
    }

    @XmlElement(name = "NatRule")
    public void setNatRules(List<NatRule> natRules) {
        this.natRules = natRules;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("isEnabled", isEnabled)
                .add("NatRules", natRules)
                .toString();
    }
}
