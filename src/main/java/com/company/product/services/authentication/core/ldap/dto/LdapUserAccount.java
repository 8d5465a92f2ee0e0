/*
 * Holds a directory user's login name, display name, email, memberOf list, enabled flag, sid and
 * primaryGroupSid. It is built either in full or from just login name and sid, and toString prints
 * every field.
 */
package com.company.product.services.authentication.core.ldap.dto;

import java.util.List;

public class LdapUserAccount {
    private String loginName;
    private String displayName;
    private String email;
    private List<String> memberOf;
    /**
     * Boxed Boolean, so it can be null, and is always null after the two-argument constructor;
     * unboxing it without a check throws NullPointerException.
     */
    private Boolean isEnabled;
    private String sid;
    private String primaryGroupSid;

    public LdapUserAccount(String loginName, String displayName, String email, List<String> memberOf, Boolean isEnabled, String sid, String primaryGroupSid) {
        this.loginName = loginName;
        this.displayName = displayName;
        this.email = email;
        this.memberOf = memberOf;
        this.isEnabled = isEnabled;
        this.sid = sid;
        this.primaryGroupSid = primaryGroupSid;
    }

    /**
     * Leaves displayName, email, memberOf, isEnabled and primaryGroupSid null, so their getters
     * return null and toString prints them as null.
     */
    public LdapUserAccount(String loginName, String sid) {
        this.loginName = loginName;
        this.sid = sid;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getMemberOf() {
        return memberOf;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public String getSid() {
        return sid;
    }

    public String getPrimaryGroupSid() {
        return primaryGroupSid;
    }

    /**
     * memberOf prints through the list's own toString, so a null list shows as null and an empty
     * one as [].
     */
    @Override
    public String toString() {
        return "LdapUserAccount{" +
                "loginName='" + loginName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                ", memberOf=" + memberOf +
                ", isEnabled=" + isEnabled +
                ", sid='" + sid + '\'' +
                ", primaryGroupSid='" + primaryGroupSid + '\'' +
                '}';
    }
}
