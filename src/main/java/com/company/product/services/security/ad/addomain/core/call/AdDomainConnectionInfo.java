/*
 * Immutable holder of the settings needed to reach one AD domain: its id, name, preferred domain
 * controller, credentials and whether LDAPS is used. All fields are final and set only by the
 * constructor, and the getters return them as stored.
 */
package com.company.product.services.security.ad.addomain.core.call;

import com.company.product.services.i18n.RenderingUtils;

public class AdDomainConnectionInfo {
    private final Long domainId;
    private final String domainName;
    private final String preferredDc;
    private final String username;
    private final String password;
    private final boolean useLdaps;

    public AdDomainConnectionInfo(Long domainId, String domainName, String preferredDc, String username, String password, boolean useLdaps) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.preferredDc = preferredDc;
        this.username = username;
        this.password = password;
        this.useLdaps = useLdaps;
    }

    @Override
    public String toString() {
        return "AdDomainConnectionInfo{" +
                "\ndomainName='" + domainName + '\'' +
                ",\n preferredDc='" + preferredDc + '\'' +
                ",\n username='" + username + '\'' +
                ",\n password='" + RenderingUtils.obfuscate(password) + '\'' +
                ",\n useLdaps='" + useLdaps + '\'' +
                '}';
    }

    public Long getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getPreferredDc() {
        return preferredDc;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseLdaps() {
        return useLdaps;
    }
}
