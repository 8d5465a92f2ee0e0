/*
 * Pairs one JNDI directory search hit with a default domain name, so both travel together to
 * whatever turns the hit into user data.
 */
package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.directory.SearchResult;

public class CompositeLdapUserDataDomain {
    private SearchResult searchResult;
    private String defaultDomainName;

    public CompositeLdapUserDataDomain(SearchResult searchResult, String defaultDomainName) {
        this.searchResult = searchResult;
        this.defaultDomainName = defaultDomainName;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public String getDefaultDomainName() {
        return defaultDomainName;
    }
}
