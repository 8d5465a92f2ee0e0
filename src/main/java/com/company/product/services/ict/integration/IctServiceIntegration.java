package com.company.product.services.ict.integration;

import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Contract for ICT integrations. The default integration looks up implementations by hypervisor
 * type. runIctOnMonitoring defaults to doing nothing, so an implementation only overrides it to
 * act.
 */
public interface IctServiceIntegration {

    /**
     * Runs the ICT on a job.
     *
     * @param request Request with data.
     * @throws IctServiceException
     */
    void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException;

    /**
     * Runs the ICT on a site recovery action.
     *
     * @param request Request with data.
     * @throws IctServiceException
     */
    void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException;

    /**
     * Runs the ICT on a source object.
     *
     * @param request Request with data.
     * @return Information on whether the action for which the ICT was called is allowed.
     * @throws IctServiceException
     */
    RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException;

    /**
     * The default implementation returns false.
     */
    boolean isReplicationFromBackupJobTypeSupported();

    /**
     * Ict on monitor item
     *
     * @param request
     * @throws IctServiceException
     */
    default void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
    }
}
