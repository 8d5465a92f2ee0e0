/*
 * Describes one localization module as a mutable bean. It holds the identifier, locale,
 * descriptive texts, version, two permission flags, a default-module flag and Joda-Time timestamps
 * for when the module was added and last updated. Every setter returns this, so a module can be
 * built in one chained expression. Until set, the booleans are false and all other fields are
 * null. Unlike the request classes it defines no toString, so it prints with Object's default.
 */
package com.company.product.services.util.expert.localization.core.dto;

import org.joda.time.DateTime;

public class LocalizationModule {

    private String identifier;
    private String locale;
    private String name;
    private String description;
    private String copyright;
    private String version;
    /**
     * canDelete and canEdit are plain stored flags with no logic in this class; whatever builds
     * the module decides their values.
     */
    private boolean canDelete;
    private boolean canEdit;
    /**
     * Stored on its own; nothing in this class derives it from the identifier or ties it to
     * ExpertLocalizationUtils.isDefaultModule.
     */
    private boolean defaultModule;
    private DateTime added;
    private DateTime updated;

    /**
     * Getters return fields as stored, so a DateTime comes back as the same object that was set.
     */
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

    public String getVersion() {
        return version;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isDefaultModule() {
        return defaultModule;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public LocalizationModule setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public LocalizationModule setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public LocalizationModule setName(String name) {
        this.name = name;
        return this;
    }

    public LocalizationModule setDescription(String description) {
        this.description = description;
        return this;
    }

    public LocalizationModule setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    public LocalizationModule setVersion(String version) {
        this.version = version;
        return this;
    }

    public LocalizationModule setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
        return this;
    }

    public LocalizationModule setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        return this;
    }

    public LocalizationModule setDefaultModule(boolean defaultModule) {
        this.defaultModule = defaultModule;
        return this;
    }

    public LocalizationModule setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public LocalizationModule setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
