/*
 * Carries the inputs needed to open an LDAP connection: server URL, domain name, username,
 * password and the referral mode. All values are set once in the constructor and only read
 * afterwards.
 */
package com.company.product.services.authentication.core.ldap.dto;

public class LdapConnectionInfo {
    private String ldapServerUrl;
    private String domainName;
    private String username;
    private String password;
    private FOLLOW_REFERRALS_MODE followReferralsMode;

    /**
     * Two-valued referral setting; the constructor accepts null as well, so readers of
     * getFollowReferralsMode must allow for a missing mode.
     */
    public static enum FOLLOW_REFERRALS_MODE {
        FOLLOW,
        IGNORE
    }

    public LdapConnectionInfo(String ldapServerUrl, String domainName, String username, String password, FOLLOW_REFERRALS_MODE followReferralsMode) {
        this.ldapServerUrl = ldapServerUrl;
        this.domainName = domainName;
        this.username = username;
        this.password = password;
        this.followReferralsMode = followReferralsMode;
    }

    public String getLdapServerUrl() {
        return ldapServerUrl;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public FOLLOW_REFERRALS_MODE getFollowReferralsMode() {
        return followReferralsMode;
    }
}
