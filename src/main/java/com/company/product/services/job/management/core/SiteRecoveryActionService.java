/*
 * Reads site recovery actions and their related collections through the GenericResolver. getByJob
 * and getByUuid query directly. The detail, object, container and network mapping methods each run
 * in a read-only transaction, reattach the given entity, and initialize one collection before
 * returning it. Every failure is wrapped in SiteRecoveryActionServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SiteRecoveryActionService {

    @Autowired
    private GenericResolver gr;

    /**
     * Returns the job's actions ordered by position ascending.
     */
    public List<SiteRecoveryAction> getByJob(Job job) throws SiteRecoveryActionServiceException {
        try {
            return gr.getMultipleByAttribute(SiteRecoveryAction.class, Restriction.asc("position"), "job", job);
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    public SiteRecoveryAction getByUuid(String uuid) throws SiteRecoveryActionServiceException {
        try {
            // Single lookup by the uuid attribute with no ordering restriction.
            return gr.getSingleByAttribute(SiteRecoveryAction.class, null, "uuid", uuid);
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    /**
     * noRollbackFor covers every Throwable, so a failure does not trigger a rollback of this
     * read-only transaction. The failure is still rethrown, wrapped.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SiteRecoveryAction getWithDetails(SiteRecoveryAction siteRecoveryAction) throws SiteRecoveryActionServiceException {
        try {
            // The instance returned by reattach is the one whose details are initialized and which
            // is returned.
            siteRecoveryAction = gr.reattach(siteRecoveryAction);
            gr.initialize(siteRecoveryAction.getDetails());
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
        return siteRecoveryAction;
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<? extends SourceObject> getActionObjects(SiteRecoveryAction siteRecoveryAction) throws SiteRecoveryActionServiceException {
        try {
            // The objects list is initialized on the reattached action inside the transaction
            // before it is returned.
            siteRecoveryAction = gr.reattach(siteRecoveryAction);
            gr.initialize(siteRecoveryAction.getObjects());
            return siteRecoveryAction.getObjects();
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<? extends SourceContainer> getActionContainers(SiteRecoveryAction siteRecoveryAction) throws SiteRecoveryActionServiceException {
        try {
            siteRecoveryAction = gr.reattach(siteRecoveryAction);
            // Same reattach-then-initialize step as for objects, applied to the containers list.
            gr.initialize(siteRecoveryAction.getContainers());
            return siteRecoveryAction.getContainers();
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getNetworkMappingVidList(Job job) throws SiteRecoveryActionServiceException {
        try {
            // The job is reattached first so its options and network mapping list can be reached
            // and loaded inside this transaction.
            List<String> mappings = gr.reattach(job).getJobOptions().getNetworkMappingVidList();
            gr.initialize(mappings);
            return mappings;
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }
}
