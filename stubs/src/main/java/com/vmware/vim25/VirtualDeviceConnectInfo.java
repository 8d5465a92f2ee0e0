/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualDeviceConnectInfo {
    public boolean startConnected;
    public boolean connected;
    public boolean allowGuestControl;

    public boolean isStartConnected() {
        return startConnected;
    }

    public void setStartConnected(boolean startConnected) {
        this.startConnected = startConnected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isAllowGuestControl() {
        return allowGuestControl;
    }

    public void setAllowGuestControl(boolean allowGuestControl) {
        this.allowGuestControl = allowGuestControl;
    }
}
