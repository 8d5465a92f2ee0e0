/*
 * Passed to importLocalizationFile to choose the merge base.
 */
package com.company.product.api.services.util.expert.localization.call;

/**
 * What an imported localization file is merged with.
 */
public enum MERGE_TYPE {
    WITH_ENGLISH_LOCALIZATION,
    WITH_CURRENT_LOCALIZATION
}
