/*
 * Per-object action that selects and locks transporters. It gives the inherited logic the Nutanix
 * selection service and the set of job types it accepts. The job-level availability check uses the
 * same service type, so detection and locking both go through the Nutanix implementation.
 * Prototype scope gives each lookup a new instance.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.hypervisors.nutanix.job.run.action.transporter.NutanixTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters
    extends AbstractSelectAndLockTransporters
{

    public static final String BEAN_NAME = "NutanixSelectAndLockTransporters";

    @Autowired
    private NutanixTransporterSelectionService nutanixTransporterSelectionService;

    /**
     * Returned from getSupportedJobTypes; unlike the job-level detection action's set, it has no
     * RECOVERY_VMS_FROM_TAPE.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.BACKUP,
        Job.TYPE.REPLICATION,
        Job.TYPE.RECOVERY_VMS
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    /**
     * Exposes the injected Nutanix service typed as the abstract selection service.
     */
    @Override
    protected AbstractTransporterSelectionService getService() {
        return nutanixTransporterSelectionService;
    }

    /**
     * Constant weight of 3 for every object context, one more than the job-level detection
     * action's 2.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        return 3;
    }
}
