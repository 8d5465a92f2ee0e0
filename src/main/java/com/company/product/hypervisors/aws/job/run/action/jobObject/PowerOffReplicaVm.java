/*
 * Powers off the replica VM of an AWS failback. It declares REPLICA_FAILBACK as its only supported
 * job type and takes the failover target vid from the job context as the source vid.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.AbstractPowerOffReplicaVm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(PowerOffReplicaVm.BEAN_NAME)
@Scope("prototype")
public class PowerOffReplicaVm extends AbstractPowerOffReplicaVm {

	// Members
	
	public static final String BEAN_NAME = "AwsFailbackPowerOffReplicaVm";
	/**
	 * A single-entry set that is built once and shared by every prototype instance.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);
			
	
	// Overriding Methods

	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}
	
	@Override
	public String getSourceVid(RunJobObjectActionRequest request) {
		return request.getContext().getFailoverTargetVid();
	}

}
