/*
 * JAXB binding for an EdgeGateway document that holds only its Configuration child. The location
 * reads the gateway service configuration through it, edits the NAT rules and sends that
 * configuration back.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EdgeGateway")
public class EdgeGateway {
    private Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    @XmlElement(name = "Configuration")
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("configuration", configuration)
                .toString();
    }
}
