/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * Base of virtual devices, with public fields and plain accessors; unlike the vim25 class it has
 * no slotInfo field.
 */
public class VirtualDevice {
    public int key;
    public Description deviceInfo;
    public VirtualDeviceBackingInfo backing;
    public VirtualDeviceConnectInfo connectable;
    public Integer controllerKey;
    public Integer unitNumber;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Description getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public VirtualDeviceConnectInfo getConnectable() {
        return connectable;
    }

    public void setConnectable(VirtualDeviceConnectInfo connectable) {
        this.connectable = connectable;
    }

    public Integer getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(Integer controllerKey) {
        this.controllerKey = controllerKey;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }
}
