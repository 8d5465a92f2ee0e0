/*
 * Holds the parameter map, keyed by ExpertAutomationConstants.PARAMETER, that goes with a workflow
 * run; Lombok generates chainable accessors.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ActionParameters {
    /**
     * EMPTY is one shared instance whose map comes from Collections.emptyMap, so any put into that
     * map throws.
     */
    public static final ActionParameters EMPTY = new ActionParameters().setMapping(Collections.<ExpertAutomationConstants.PARAMETER, Object>emptyMap());

    private Map<ExpertAutomationConstants.PARAMETER, Object> mapping;
}
