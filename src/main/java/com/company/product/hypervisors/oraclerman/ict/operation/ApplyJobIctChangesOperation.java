/*
 * Acts on the result of an inventory check for an Oracle RMAN job. Every modification event is
 * logged through the ICT alerter, and the vids of source items removed as missing in the database
 * are gathered. Once all events are read, a job parent loses the objects whose source vid was
 * gathered, in a single write. Any failure, in the loop or in the write, is rethrown as
 * IctServiceException.
 */
package com.company.product.hypervisors.oraclerman.ict.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.integration.AbstractApplyIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found in Oracle RMAN source objects: a source item that is gone from the inventory leaves its job.
 * Every other change is only reported, since the run checks act on it.
 */
@Component("OracleRmanApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyIctChangesOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Override
    public void apply(Identifiable sourceObjectParent, CheckIctChangesResponse changes) throws IctServiceException {
        try {
            // A set, so a vid reported by several events is removed once and looked up in constant
            // time.
            Set<String> missingVids = new HashSet<>();
            for (IctModificationItem item : changes.getModifications()) {
                for (BasicEvent event : item.getModificationEvents()) {
                    // Only a removal whose cause is MISSING_IN_DB is acted on; removals with other
                    // causes and all other event types get the generic log line with the event's
                    // class name.
                    if (event instanceof RemoveSourceItemModification
                            && RemoveSourceItemModification.CAUSE.MISSING_IN_DB == ((RemoveSourceItemModification) event).getCause()) {
                        missingVids.add(((RemoveSourceItemModification) event).getVid());
                        alerter.l7info(Options.prefixedBy(sourceObjectParent), "oracle.rman.services.ict.source.removed",
                                ((RemoveSourceItemModification) event).getName(), sourceObjectParent.getName());
                    } else {
                        alerter.l7info(Options.prefixedBy(sourceObjectParent), "oracle.rman.services.ict.change.found",
                                item.getSourceObject().getName(), event.getClass().getSimpleName());
                    }
                }
            }
            // An empty set skips the write entirely; a parent that is not a Job gets its removals
            // logged but its objects left as they are.
            if (!missingVids.isEmpty() && sourceObjectParent instanceof Job) {
                gr.write(() -> {
                    Job job = gr.reattach((Job) sourceObjectParent);
                    // Example: gathered vids {a, b} and job objects with source vids a, c and b
                    // leave only the object with vid c.
                    job.getObjects().removeIf(jo -> missingVids.contains(jo.getSourceVid()));
                    gr.save(job);
                });
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
