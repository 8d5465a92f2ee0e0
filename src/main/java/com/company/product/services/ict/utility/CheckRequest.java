/*
 * Carries the inputs of one source-object check. Lombok generates accessors, equals, hashCode and
 * toString, and the setters return this so they chain; sourceObject and sourceVid are set
 * separately, so nothing keeps them consistent.
 */
package com.company.product.services.ict.utility;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckRequest {
    private SourceObject sourceObject;
    private String sourceVid;
    private Identifiable sourceObjectParent;
    private boolean ignoreParentEntityStateDuringIct;
    private IctService.REASON reason;
    private EventConstants.ACTIVITY activity;
}
