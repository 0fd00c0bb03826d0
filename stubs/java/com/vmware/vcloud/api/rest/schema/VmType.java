/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CPUs, memory and disk sizes are plain fields in this stub; the SDK's VmType holds them in OVF
 * sections instead.
 */
@XmlRootElement(name = "Vm")
public class VmType extends ResourceType {
    @XmlElement(name = "NumberOfCpus")
    private int numberOfCpus;
    @XmlElement(name = "MemoryMb")
    private long memoryMb;
    @XmlElement(name = "DiskMb")
    private List<Long> diskMb = new ArrayList<Long>();
    @XmlElement(name = "NetworkConnectionSection")
    private NetworkConnectionSectionType networkConnectionSection = new NetworkConnectionSectionType();

    public int getNumberOfCpus() {
        return numberOfCpus;
    }

    public void setNumberOfCpus(int numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
    }

    public long getMemoryMb() {
        return memoryMb;
    }

    public void setMemoryMb(long memoryMb) {
        this.memoryMb = memoryMb;
    }

    public List<Long> getDiskMb() {
        return diskMb;
    }

    public NetworkConnectionSectionType getNetworkConnectionSection() {
        return networkConnectionSection;
    }
}
