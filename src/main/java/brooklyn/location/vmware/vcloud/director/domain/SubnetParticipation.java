/*
 * Binds a SubnetParticipation element that gives the gateway, netmask and IP address of an
 * interface's place in a subnet, all kept as plain strings.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SubnetParticipation {
    /**
     * Values are stored as read, without parsing or checks, so a missing element leaves its field
     * null.
     */
    private String gateway;
    private String netmask;
    private String ipAddress;

    public String getGateway() {
        return gateway;
    }

    @XmlElement(name = "Gateway")
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    @XmlElement(name = "Netmask")
    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @XmlElement(name = "IpAddress")
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("gateway", gateway)
                .add("netmask", netmask)
                .add("ipAddress", ipAddress)
                .toString();
    }
}
