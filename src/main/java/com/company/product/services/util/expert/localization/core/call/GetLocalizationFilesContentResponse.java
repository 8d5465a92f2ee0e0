/*
 * Carries two lists exactly as passed in. Nothing copies or checks them, so keys.get(i) matches
 * values.get(i) only if the caller built them in step.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.util.List;

/**
 * Keys and values of a localization file, in matching order.
 */
public class GetLocalizationFilesContentResponse {
    private final List<String> keys;
    private final List<String> values;

    public GetLocalizationFilesContentResponse(List<String> keys, List<String> values) {
        this.keys = keys;
        this.values = values;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getValues() {
        return values;
    }
}
