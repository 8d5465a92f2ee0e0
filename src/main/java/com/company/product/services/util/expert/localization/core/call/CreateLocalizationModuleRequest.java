package com.company.product.services.util.expert.localization.core.call;

/**
 * Request data for creating a localization module. Each setter returns this, so calls can be
 * chained. Fields left unset stay null.
 */
public class CreateLocalizationModuleRequest {

    private String locale;
    private String name;
    private String description;
    private String copyright;

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCopyright() {
        return copyright;
    }

    public CreateLocalizationModuleRequest setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public CreateLocalizationModuleRequest setName(String name) {
        this.name = name;
        return this;
    }

    public CreateLocalizationModuleRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public CreateLocalizationModuleRequest setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        return "CreateLocalizationModuleRequest(locale=" + this.getLocale() + ", name=" + this.getName() + ", description=" + this.getDescription() + ", copyright=" + this.getCopyright() + ")";
    }
}
