/*
 * Delegates to Lang.get, with the same lookup and formatting.
 */
package com.company.product.services.i18n;

/**
 * Translations of the Platform module; its texts stand in the same bundles as the others.
 */
public class LangPlatform {

    public static String get(String key, Object... args) {
        return Lang.get(key, args);
    }
}
