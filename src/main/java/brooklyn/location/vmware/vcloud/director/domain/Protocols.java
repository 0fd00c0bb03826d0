/*
 * Maps the Protocols element of a firewall rule, binding only the Tcp flag, which reads false when
 * the element is absent.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Protocols {
    private boolean tcp;

    public boolean isTcp() {
        return tcp;
    }

    @XmlElement(name = "Tcp")
    public void setTcp(boolean tcp) {
        this.tcp = tcp;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("tcp", tcp)
                .toString();
    }
}
