/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The summary of a virtual machine; the monitoring code reads it by property path ("summary.config.numCpu").
 */
public class VirtualMachineSummary {
    public VirtualMachineConfigSummary config;
    public VirtualMachineQuickStats quickStats;
}
