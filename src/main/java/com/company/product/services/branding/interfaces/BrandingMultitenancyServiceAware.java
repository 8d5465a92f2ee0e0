/*
 * Declares what a multitenancy-aware branding provider must supply: the web branding settings and
 * the full product name.
 */
package com.company.product.services.branding.interfaces;

import com.company.product.services.branding.core.model.BrandingInfo;

public interface BrandingMultitenancyServiceAware {
    BrandingInfo getWebSettings();

    String getFullProductName();
}
