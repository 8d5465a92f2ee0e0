/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualMachineConfigSummary {
    public Integer numCpu;
    public Integer memorySizeMB;
}
