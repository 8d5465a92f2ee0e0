/*
 * Supplies AbstractPowerOffReplicaVm with the VID of the VM to handle, taken from the job object's
 * source object; getSupportedJobTypes returns null here.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(PowerOffReplicaVm.BEAN_NAME)
@Scope("prototype")
public class PowerOffReplicaVm extends AbstractPowerOffReplicaVm
{
    public static final String BEAN_NAME = "PowerOffReplicaVm";

    @Override protected Set<Job.TYPE> getSupportedJobTypes()
    {
        return null;
    }

    /**
     * Reads the source VID, not the target VID, of the source object in the request context.
     */
    @Override public String getSourceVid(RunJobObjectActionRequest request)
    {
        return request.getContext().getSourceObject().getSourceVid();
    }
}
