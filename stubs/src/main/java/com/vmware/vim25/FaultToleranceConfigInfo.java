/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class FaultToleranceConfigInfo {
    public int role;
    public String[] instanceUuids;
    public String[] configPaths;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String[] getInstanceUuids() {
        return instanceUuids;
    }

    public void setInstanceUuids(String[] instanceUuids) {
        this.instanceUuids = instanceUuids;
    }

    public String[] getConfigPaths() {
        return configPaths;
    }

    public void setConfigPaths(String[] configPaths) {
        this.configPaths = configPaths;
    }
}
