/*
 * Static helpers that build an underscore-prefixed file-name suffix and detect the default module
 * identifier.
 */
package com.company.product.services.util.expert.localization.core;

public class ExpertLocalizationUtils {
    public static String toFileString(String identifier) { return (identifier == null)||identifier.isEmpty()? "" : "_" + identifier; }

    public static boolean isDefaultModule(String identifier) { return ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER.equals(identifier); }
}
