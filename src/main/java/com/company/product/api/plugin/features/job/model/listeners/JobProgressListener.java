/*
 * Receives a job's progress: state reports, which can be read back through getLastReport, the sets
 * of transport modes used, and the list of logical steps. The isSource flag tells which side a
 * reported set of modes belongs to.
 */
package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;

import java.util.List;
import java.util.Set;

public interface JobProgressListener {

    boolean report(JobStateInfo jobStateInfo);

    JobStateInfo getLastReport();

    void reportTransportModes(Set<JobConstants.TRANSPORTER_MODE> transportModes, boolean isSource);

    boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo);
}
