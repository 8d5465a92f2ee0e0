package com.company.product.services.util.expert.localization.core.dto;

import org.joda.time.DateTime;

public class LocalizationModuleMetadata {

    private String identifier;
    private String locale;
    private String name;
    private String description;
    private String copyright;
    private DateTime added;
    private DateTime updated;
    /**
     * This is a product version, a different field from the version kept in LocalizationModule.
     */
    private String productVersion;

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

    public DateTime getAdded() {
        return added;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public LocalizationModuleMetadata setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public LocalizationModuleMetadata setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public LocalizationModuleMetadata setName(String name) {
        this.name = name;
        return this;
    }

    public LocalizationModuleMetadata setDescription(String description) {
        this.description = description;
        return this;
    }

    public LocalizationModuleMetadata setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    public LocalizationModuleMetadata setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public LocalizationModuleMetadata setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public LocalizationModuleMetadata setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    /**
     * Unset fields print as null, and added and updated print in DateTime's own string form.
     */
    @Override
    public String toString() {
        return "LocalizationModuleMetadata(identifier=" + this.getIdentifier() + ", locale=" + this.getLocale() + ", name=" + this.getName() + ", description=" + this.getDescription() + ", copyright=" + this.getCopyright() + ", added=" + this.getAdded() + ", updated=" + this.getUpdated() + ", productVersion=" + this.getProductVersion() + ")";
    }
}
