package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.Pair;

import java.util.Map;

/**
 * One refinement rule. Validate checks a header or button definition, collect caches server facts
 * in the shared context map, and match compares a definition with those facts.
 */
public interface ProcessingStrategy {

    /**
     * validate header or button according to specific rules
     *
     * @param obj header or button
     */
    Pair<Boolean, String> validate(Object obj);

    /**
     * collect all required properties from server
     *
     * @param context properties to be cached in context map.
     */
    void collect(Map<String, Object> context) throws Exception;

    /**
     * match header or button according to specific rules
     *
     * @param obj header or button
     */
    Pair<Boolean, String> match(Object obj, Map<String, Object> context);
}
