/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * An iSCSI path of a host.
 */
public class iSCSIpaths {
    public String name;
    public PortPos portPos;
    public String IPAddr;
    public String firmwareVersion;
    public String vendor;
    public String model;
    public String driverVersion;
    public Integer hostSpeed;
}
