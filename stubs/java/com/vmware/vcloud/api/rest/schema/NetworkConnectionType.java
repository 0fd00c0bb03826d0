/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only.
 */
package com.vmware.vcloud.api.rest.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class NetworkConnectionType {
    @XmlAttribute
    private String network;
    @XmlElement(name = "IpAddress")
    private String ipAddress;
    @XmlElement(name = "IsConnected")
    private boolean isConnected;
    @XmlElement(name = "MACAddress")
    private String macAddress;
    @XmlElement(name = "IpAddressAllocationMode")
    private String ipAddressAllocationMode;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Only a setter here; the SDK's generated class also has getMACAddress, so a MAC address
     * cannot be read back from this stub.
     */
    public void setMACAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddressAllocationMode() {
        return ipAddressAllocationMode;
    }

    public void setIpAddressAllocationMode(String ipAddressAllocationMode) {
        this.ipAddressAllocationMode = ipAddressAllocationMode;
    }
}
