/*
 * JAXB binding for an OrgVdcNetworkRecord element of a query result, carrying its name and href
 * attributes. The @XmlAttribute annotations sit on the setters, so JAXB binds both through these
 * accessors.
 */
package brooklyn.location.vmware.vcloud.director.client;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OrgVdcNetworkRecord")
public class OrgVdcNetworkRecord {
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
}
