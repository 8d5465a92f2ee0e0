/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class HttpNfcLeaseInfo {
    public ManagedObjectReference entity;
    public HttpNfcLeaseDeviceUrl[] deviceUrl;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
    }

    public HttpNfcLeaseDeviceUrl[] getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceUrl(HttpNfcLeaseDeviceUrl[] deviceUrl) {
        this.deviceUrl = deviceUrl;
    }
}
