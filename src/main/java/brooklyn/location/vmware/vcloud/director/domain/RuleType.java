/*
 * Maps the DNAT and SNAT rule types to and from identical XML text values.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum RuleType {
    @XmlEnumValue("DNAT")
    DNAT,

    @XmlEnumValue("SNAT")
    SNAT;
}
