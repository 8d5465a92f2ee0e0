/*
 * Each call takes a request object that bundles its inputs. Execute and close requests carry the
 * job and the listeners to report to, while cleanup gets only a job type, state bytes and a host.
 * Only execute returns a result, and all three report failure by throwing GenericException.
 */
package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

/**
 * Runs, closes and cleans up the plugin side of a job. The host calls execute once per data copy,
 * close when the job object is done and cleanup when a stored custom state is dropped.
 */
public interface JobService {

    ExtendedCallResult execute(ExecuteJobRequest request) throws GenericException;

    void close(CloseJobRequest request) throws GenericException;

    /**
     * Takes the stored state bytes rather than a job, so it can run without any job object.
     */
    void cleanup(CleanupJobRequest request) throws GenericException;
}
