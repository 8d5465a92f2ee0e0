/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class OvfCreateImportSpecResult {
    public ImportSpec importSpec;
    public OvfFileItem[] fileItem;
    public LocalizedMethodFault[] error;

    public ImportSpec getImportSpec() {
        return importSpec;
    }

    public void setImportSpec(ImportSpec importSpec) {
        this.importSpec = importSpec;
    }

    public OvfFileItem[] getFileItem() {
        return fileItem;
    }

    public void setFileItem(OvfFileItem[] fileItem) {
        this.fileItem = fileItem;
    }

    public LocalizedMethodFault[] getError() {
        return error;
    }

    public void setError(LocalizedMethodFault[] error) {
        this.error = error;
    }
}
