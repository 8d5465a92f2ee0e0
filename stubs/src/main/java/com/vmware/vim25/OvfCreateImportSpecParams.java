/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * Holds import-spec options; unlike the vim25 class it does not extend OvfManagerCommonParams, so
 * it has no locale or deployment option.
 */
public class OvfCreateImportSpecParams {
    public String entityName;
    public ManagedObjectReference hostSystem;
    public String diskProvisioning;
    public OvfNetworkMapping[] networkMapping;
    public KeyValue[] propertyMapping;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public ManagedObjectReference getHostSystem() {
        return hostSystem;
    }

    public void setHostSystem(ManagedObjectReference hostSystem) {
        this.hostSystem = hostSystem;
    }

    public String getDiskProvisioning() {
        return diskProvisioning;
    }

    public void setDiskProvisioning(String diskProvisioning) {
        this.diskProvisioning = diskProvisioning;
    }

    public OvfNetworkMapping[] getNetworkMapping() {
        return networkMapping;
    }

    public void setNetworkMapping(OvfNetworkMapping[] networkMapping) {
        this.networkMapping = networkMapping;
    }

    public KeyValue[] getPropertyMapping() {
        return propertyMapping;
    }

    public void setPropertyMapping(KeyValue[] propertyMapping) {
        this.propertyMapping = propertyMapping;
    }
}
