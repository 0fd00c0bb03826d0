/*
 * JAXB binding for a network reference holding only an href attribute; addDnatRule copies this
 * href from the matching gateway interface into the NAT rule's interface.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Network {
    private String href;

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
                .add("href", href)
                .toString();
    }
}
