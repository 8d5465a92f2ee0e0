/*
 * Plugs VMware into the shared select-and-lock step. The base class asks getSupportedJobTypes
 * which jobs it may handle, and this bean answers with plain and realtime replication. It asks
 * getService which selection service to use, and this bean answers with the VMware one. The bean
 * is prototype scoped, so each lookup gets a fresh instance with its own injected service.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters of a VMware job object through the VMware selection service;
 * the base class does the selection and locking.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    public final static String BEAN_NAME = "VmwareSelectAndLockTransporters";
    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * Static and never changed here, so every instance shares this one set of plain and realtime
     * replication.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION,
            Job.TYPE.REAL_TIME_REPLICATION
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmwareTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight that ignores the context; the VMware replication data copy reports 100
        // for comparison.
        return 3;
    }
}
