/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The information of a datastore; the monitoring code reads it by property path ("info.freeSpace").
 */
public class DatastoreInfo {
    public long freeSpace;
}
