/*
 * Delegates to Lang.get and shares its lookup, fallback and formatting.
 */
package com.company.product.services.i18n;

/**
 * Translations of the RemoteDeploy module; its texts stand in the same bundles as the others.
 */
public class LangRemoteDeploy {

    public static String get(String key, Object... args) {
        return Lang.get(key, args);
    }
}
