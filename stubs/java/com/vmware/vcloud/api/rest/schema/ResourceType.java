/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Any entity: an org, vDC, template, vApp or task; links name its children. */
@XmlRootElement(name = "Resource")
public class ResourceType extends ReferenceType {
    @XmlAttribute
    private String status;
    @XmlElement(name = "Link")
    private List<ReferenceType> link = new ArrayList<ReferenceType>();
    @XmlElement(name = "Task")
    private List<ResourceType> task = new ArrayList<ResourceType>();
    @XmlElement(name = "Vm")
    private List<VmType> vm = new ArrayList<VmType>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ReferenceType> getLink() {
        return link;
    }

    public List<ResourceType> getTask() {
        return task;
    }

    public List<VmType> getVm() {
        return vm;
    }
}
