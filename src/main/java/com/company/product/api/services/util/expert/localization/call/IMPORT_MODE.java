/*
 * Passed to importLocalizationModule to choose how the import proceeds.
 */
package com.company.product.api.services.util.expert.localization.call;

/**
 * How a localization module is imported.
 */
public enum IMPORT_MODE {
    AUTO,
    FORCE_UPGRADE
}
