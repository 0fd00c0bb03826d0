/**
 * Declares the vCloud v1.5 namespace as the default, unprefixed namespace for JAXB binding in this
 * package, with qualified elements and unqualified attributes.
 */
@XmlSchema(namespace = "http://www.vmware.com/vcloud/v1.5", elementFormDefault = XmlNsForm.QUALIFIED, attributeFormDefault = XmlNsForm.UNQUALIFIED, xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.vmware.com/vcloud/v1.5"))
package brooklyn.location.vmware.vcloud.director.domain;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
