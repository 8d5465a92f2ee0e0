/*
 * Flat holder of branding settings, all kept as strings and filled through chained setters.
 * Nothing here checks the format of paths, colors, opacities, addresses or phone numbers.
 */
package com.company.product.api.services.branding.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Branding settings: texts, colors and image paths.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BrandingInfoHolderDto {
    /**
     * The five image paths come first, followed by the texts, contacts and colors.
     */
    private String bookmarkIconPath;
    private String logoPath;
    private String bgPath;
    private String footerLogoPath;
    private String tenantLogoPath;
    private String productTitle;
    private String companyTitle;
    private String websiteUrl;
    private String contactEmail;
    private String supportEmail;
    private String contactPhone;
    private String headerFooterColor;
    /**
     * Opacity is kept as a string, not a number, so parsing is left to whoever reads it.
     */
    private String headerFooterOpacity;
    private String mainBodyColor;
    private String mainBodyOpacity;
    private String navBgColor;
    private String navActiveItemBgColor;
    private String navActiveItemColor;
    private String navActiveAccentBgColor;
    private String navItemColor;
}
