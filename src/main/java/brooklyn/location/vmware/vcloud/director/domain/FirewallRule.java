/*
 * Maps one FirewallRule element to Java with JAXB: its id, policy, match and logging flags,
 * protocol set, and source and destination addresses and ports. Annotated setters name each XML
 * element. The propOrder list fixes the order in which the elements are written when marshalling.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder uses JAXB property names taken from the getter and setter pairs, not field names, so
 * the isEnabled field appears as enabled. Every property must be listed here: a new getter and
 * setter pair added without its name makes JAXB context creation fail.
 */
@XmlRootElement
@XmlType(propOrder = { "id", "enabled", "matchOnTranslate", "description", "policy", "protocols", "port",
        "destinationPortRange", "destinationIp", "sourcePort", "sourcePortRange", "sourceIp", "enableLogging" })
public class FirewallRule {
    private String id;
    private String description;
    // The field is named isEnabled, but JAXB sees the property as enabled through isEnabled() and
    // setEnabled().
    private boolean isEnabled;
    private boolean matchOnTranslate;
    private String policy;
    private Protocols protocols;
    // Ports are primitive ints, so a missing Port or SourcePort element leaves 0, the same as an
    // explicit 0. The port-range and IP fields are plain strings and are not parsed.
    private int port;
    private String destinationPortRange;
    private String destinationIp;
    private int sourcePort;
    private String sourcePortRange;
    private String sourceIp;
    private boolean enableLogging;

    public String getId() {
        return id;
    }

    @XmlElement(name = "Id")
    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    @XmlElement(name = "Description")
    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @XmlElement(name = "IsEnabled")
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public boolean isMatchOnTranslate() {
        return matchOnTranslate;
    }

    @XmlElement(name = "MatchOnTranslate")
    public void setMatchOnTranslate(boolean matchOnTranslate) {
        this.matchOnTranslate = matchOnTranslate;
    }

    public String getPolicy() {
        return policy;
    }

    @XmlElement(name = "Policy")
    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public Protocols getProtocols() {
        return protocols;
    }

    @XmlElement(name = "Protocols")
    public void setProtocols(Protocols protocols) {
        this.protocols = protocols;
    }

    public int getPort() {
        return port;
    }

    @XmlElement(name = "Port")
    public void setPort(int port) {
        this.port = port;
    }

    public String getDestinationPortRange() {
        return destinationPortRange;
    }

    @XmlElement(name = "DestinationPortRange")
    public void setDestinationPortRange(String destinationPortRange) {
        this.destinationPortRange = destinationPortRange;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    @XmlElement(name = "DestinationIp")
    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    @XmlElement(name = "SourcePort")
    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getSourcePortRange() {
        return sourcePortRange;
    }

    @XmlElement(name = "SourcePortRange")
    public void setSourcePortRange(String sourcePortRange) {
        this.sourcePortRange = sourcePortRange;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    @XmlElement(name = "SourceIp")
    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    @XmlElement(name = "EnableLogging")
    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    @Override
    public String toString() {
        // Prints every field, including the nested Protocols through its own toString.
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("description", description)
                .add("isEnabled", isEnabled)
                .add("matchOnTranslate", matchOnTranslate)
                .add("policy", policy)
                .add("protocols", protocols)
                .add("port", port)
                .add("destinationPortRange", destinationPortRange)
                .add("destinationIp", destinationIp)
                .add("sourcePort", sourcePort)
                .add("sourcePortRange", sourcePortRange)
                .add("sourceIp", sourceIp)
                .add("enableLogging", enableLogging)
                .toString();
    }
}
