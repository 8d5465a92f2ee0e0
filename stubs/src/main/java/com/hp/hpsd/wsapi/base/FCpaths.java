/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * A Fibre Channel path of a host.
 */
public class FCpaths {
    public String wwn;
    public PortPos portPos;
    public String firmwareVersion;
    public String vendor;
    public String model;
    public String driverVersion;
    public Integer hostSpeed;
}
