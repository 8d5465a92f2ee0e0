/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * What an import creates: here the machine's name, its files and the parameters it was made with.
 */
public class ImportSpec {
    public OvfCreateImportSpecParams params;
    public OvfFileItem[] fileItem;
    public ManagedObjectReference datastore;

    public OvfCreateImportSpecParams getParams() {
        return params;
    }

    public void setParams(OvfCreateImportSpecParams params) {
        this.params = params;
    }

    public OvfFileItem[] getFileItem() {
        return fileItem;
    }

    public void setFileItem(OvfFileItem[] fileItem) {
        this.fileItem = fileItem;
    }

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }
}
