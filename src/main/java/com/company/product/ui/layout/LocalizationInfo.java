/*
 * Immutable pair of a localization module identifier and a client locale, which
 * DefaultModelAndView reads into clientLocale and localizationModuleIdentifier.
 */
package com.company.product.ui.layout;

public class LocalizationInfo {
    private String localizationModuleIdentifier;

    public String getLocalizationModuleIdentifier() {
        return localizationModuleIdentifier;
    }

    private String locale;

    public String getLocale() {
        return locale;
    }

    public LocalizationInfo(String localizationModuleIdentifier, String locale) {
        this.localizationModuleIdentifier = localizationModuleIdentifier;
        this.locale = locale;
    }
}
