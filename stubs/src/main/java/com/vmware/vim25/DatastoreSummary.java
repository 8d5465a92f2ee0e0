/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * A datastore's summary; this stub keeps fewer fields than vim25, which also carries uncommitted
 * and maintenanceMode.
 */
public class DatastoreSummary {
    public ManagedObjectReference datastore;
    public String name;
    public String url;
    public String type;
    public long capacity;
    public long freeSpace;
    public boolean accessible;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }
}
