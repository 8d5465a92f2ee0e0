/*
 * Collects the inputs for running ICT on one source object. It is built through chained setters
 * that each assign one field and return this. Lombok adds getters, toString, and equals and
 * hashCode over all five fields, so two requests with equal fields compare equal. No constructor
 * is declared, so object fields start as null and the boolean as false until they are set.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class RunIctOnSourceObjectRequest {

    private SourceObject sourceObject;
    private Identifiable sourceObjectParent;
    /**
     * Stays false unless the setter is called with true.
     */
    private boolean ignoreParentEntityStateDuringIct;
    private IctService.REASON reason;
    private EventConstants.ACTIVITY activity;

    /**
     * Returns this rather than void so that calls chain, as in new
     * RunIctOnSourceObjectRequest().setSourceObject(o).setReason(r).
     */
    public RunIctOnSourceObjectRequest setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public RunIctOnSourceObjectRequest setSourceObjectParent(Identifiable sourceObjectParent) {
        this.sourceObjectParent = sourceObjectParent;
        return this;
    }

    public RunIctOnSourceObjectRequest setIgnoreParentEntityStateDuringIct(boolean ignoreParentEntityStateDuringIct) {
        this.ignoreParentEntityStateDuringIct = ignoreParentEntityStateDuringIct;
        return this;
    }

    public RunIctOnSourceObjectRequest setReason(IctService.REASON reason) {
        this.reason = reason;
        return this;
    }

    public RunIctOnSourceObjectRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }
}
