package com.company.product.services.util.expert.localization.core.call;

public class UpdateLocalizationLocalizationModuleRequest {

    /**
     * Tells which module the update applies to, unlike the create request, which has no
     * identifier.
     */
    private String identifier;
    private String locale;
    private String name;
    private String description;
    private String copyright;

    public String getIdentifier() {
        return identifier;
    }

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

    public UpdateLocalizationLocalizationModuleRequest setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public UpdateLocalizationLocalizationModuleRequest setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public UpdateLocalizationLocalizationModuleRequest setName(String name) {
        this.name = name;
        return this;
    }

    public UpdateLocalizationLocalizationModuleRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public UpdateLocalizationLocalizationModuleRequest setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    @Override
    public String toString() {
        return "UpdateLocalizationLocalizationModuleRequest(identifier=" + this.getIdentifier() + ", locale=" + this.getLocale() + ", name=" + this.getName() + ", description=" + this.getDescription() + ", copyright=" + this.getCopyright() + ")";
    }
}
