/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class ClusterIoFilterInfo {
    public String id;
    public String name;
    public String vendor;
    public String version;
    public String opType;
    public String vibUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getVibUrl() {
        return vibUrl;
    }

    public void setVibUrl(String vibUrl) {
        this.vibUrl = vibUrl;
    }
}
