/*
 * Binds a FirewallService element: an enabled flag plus the firewall rules, which appear as
 * repeated FirewallRule children directly under it with no wrapper element.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FirewallService {
    private boolean isEnabled;
    /**
     * Has no initializer, so getFirewallRules returns null until a rule is read or the setter is
     * called.
     */
    private List<FirewallRule> firewallRules;

    public boolean isEnabled() {
        return isEnabled;
    }

    @XmlElement(name = "IsEnabled")
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public List<FirewallRule> getFirewallRules() {
        return firewallRules;
    }

    @XmlElement(name = "FirewallRule")
    public void setFirewallRules(List<FirewallRule> firewallRules) {
        this.firewallRules = firewallRules;
    }

    @Override
    public String toString() {
        // Prints only the enabled flag, not the rules.
        return Objects.toStringHelper(this)
                .add("isEnabled", isEnabled)
                .toString();
    }
}
