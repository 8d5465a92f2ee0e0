/*
 * Read-only record of a directory group holding its name, its sid string and a parentGroup string,
 * each stored exactly as passed to the constructor.
 */
package com.company.product.services.authentication.core.ldap.dto;

public class LdapGroup {
    private String name;
    private String sid;
    private String parentGroup;

    public LdapGroup(String name, String sid, String parentGroup) {
        this.name = name;
        this.sid = sid;
        this.parentGroup = parentGroup;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }

    public String getParentGroup() {
        return parentGroup;
    }
}
