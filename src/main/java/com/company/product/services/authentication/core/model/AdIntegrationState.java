/*
 * Mutable settings for directory integration under a tid: an enabled switch, the domain name, a
 * preferredDc value and the groups mapped to admin and to guest. Every setter returns this, so an
 * instance can be built in one chained expression such as new
 * AdIntegrationState().setTid(t).setEnabled(true).
 */
package com.company.product.services.authentication.core.model;

public class AdIntegrationState {
    private String tid;
    /**
     * Primitive, so a new instance starts disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private String domainName;
    private String preferredDc;
    /**
     * Each mapping is held as a single String; this class does no splitting or validation of it.
     */
    private String groupsMappedToAdmin;
    private String groupsMappedToGuest;

    public String getTid() {
        return tid;
    }

    public AdIntegrationState setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AdIntegrationState setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public AdIntegrationState setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public String getPreferredDc() {
        return preferredDc;
    }

    public AdIntegrationState setPreferredDc(String preferredDc) {
        this.preferredDc = preferredDc;
        return this;
    }

    public String getGroupsMappedToAdmin() {
        return groupsMappedToAdmin;
    }

    public AdIntegrationState setGroupsMappedToAdmin(String groupsMappedToAdmin) {
        this.groupsMappedToAdmin = groupsMappedToAdmin;
        return this;
    }

    public String getGroupsMappedToGuest() {
        return groupsMappedToGuest;
    }

    public AdIntegrationState setGroupsMappedToGuest(String groupsMappedToGuest) {
        this.groupsMappedToGuest = groupsMappedToGuest;
        return this;
    }
}
