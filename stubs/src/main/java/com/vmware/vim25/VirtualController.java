/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualController extends VirtualDevice {
    public int busNumber;
    public int[] device;

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public int[] getDevice() {
        return device;
    }

    public void setDevice(int[] device) {
        this.device = device;
    }
}
