/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * A plain holder of server product details; in this stub it has only some of the vim25 fields,
 * such as no osType or localeVersion, and nothing fills them but the setters.
 */
public class AboutInfo {
    public String name;
    public String fullName;
    public String vendor;
    public String version;
    public String build;
    public String apiType;
    public String apiVersion;
    public String instanceUuid;
    public String licenseProductName;
    public String productLineId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getLicenseProductName() {
        return licenseProductName;
    }

    public void setLicenseProductName(String licenseProductName) {
        this.licenseProductName = licenseProductName;
    }

    public String getProductLineId() {
        return productLineId;
    }

    public void setProductLineId(String productLineId) {
        this.productLineId = productLineId;
    }
}
