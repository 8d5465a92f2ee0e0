/*
 * Pairs a localization module identifier with its locale. Both values are set once through the
 * constructor, and there are no setters to change them afterwards.
 */
package com.company.product.services.util.expert.localization.core.call;

public class GetCurrentLocalizationInfoResponse {

    private String localizationModuleIdentifier;

    private String locale;

    public String getLocalizationModuleIdentifier() {
        return localizationModuleIdentifier;
    }

    public String getLocale() {
        return locale;
    }

    public GetCurrentLocalizationInfoResponse(String localizationModuleIdentifier, String locale) {
        this.localizationModuleIdentifier = localizationModuleIdentifier;
        this.locale = locale;
    }
}
