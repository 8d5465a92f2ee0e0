/*
 * Carries one country code value and exposes it only through its getter, with no other state or
 * logic.
 */
package com.company.product.services.home.pql.core.call;

/**
 * Answer of the IP lookup service: the country of this server's public address.
 */
public class IpLookupResponse {
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }
}
