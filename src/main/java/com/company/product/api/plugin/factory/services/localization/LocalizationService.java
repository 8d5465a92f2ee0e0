/*
 * Looks up localized text by key, and capitalizes a given string for display.
 */
package com.company.product.api.plugin.factory.services.localization;

/**
 * Localized text for plugins.
 */
public interface LocalizationService {

    String get(String key);

    String capitalize(String value);
}
