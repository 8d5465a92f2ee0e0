/*
 * Mutable request for saving a domain, bundling the connection details with the integrated groups,
 * refresh interval and flags; setters return this for chaining. It holds its own useLdaps flag
 * beside the one inside connectInfo, and this class does not keep the two in step.
 */
package com.company.product.services.security.ad.addomain.core.call;

public class SaveDomainRequest {
    private AdDomainConnectionInfo connectInfo;
    private String integratedGroups;
    /**
     * Left unset it stays 0, the int default.
     */
    private int refreshInMinutes;
    private boolean changeExistingPreferredDc;
    private boolean useLdaps;

    private String currentDomainName;

    @Override
    public String toString() {
        return "SaveADDomainRequest{" +
                "\nconnectInfo=" + connectInfo +
                ",\n integratedGroups='" + integratedGroups + '\'' +
                ",\n refreshInMinutes=" + refreshInMinutes +
                ",\n changeExistingPreferredDc=" + changeExistingPreferredDc +
                ",\n useLdaps=" + useLdaps +
                ",\n currentDomainName=" + currentDomainName +
                '}';
    }

    public AdDomainConnectionInfo getConnectInfo() {
        return connectInfo;
    }

    public String getIntegratedGroups() {
        return integratedGroups;
    }

    public int getRefreshInMinutes() {
        return refreshInMinutes;
    }

    public boolean isChangeExistingPreferredDc() {
        return changeExistingPreferredDc;
    }

    public boolean isUseLdaps() {
        return useLdaps;
    }

    public String getCurrentDomainName() {
        return currentDomainName;
    }

    public SaveDomainRequest setConnectInfo(AdDomainConnectionInfo connectInfo) {
        this.connectInfo = connectInfo;
        return this;
    }

    public SaveDomainRequest setIntegratedGroups(String integratedGroups) {
        this.integratedGroups = integratedGroups;
        return this;
    }

    public SaveDomainRequest setRefreshInMinutes(int refreshInMinutes) {
        this.refreshInMinutes = refreshInMinutes;
        return this;
    }

    public SaveDomainRequest setChangeExistingPreferredDc(boolean changeExistingPreferredDc) {
        this.changeExistingPreferredDc = changeExistingPreferredDc;
        return this;
    }

    public SaveDomainRequest setUseLdaps(boolean useLdaps) {
        this.useLdaps = useLdaps;
        return this;
    }

    public SaveDomainRequest setCurrentDomainName(String currentDomainName) {
        this.currentDomainName = currentDomainName;
        return this;
    }
}
