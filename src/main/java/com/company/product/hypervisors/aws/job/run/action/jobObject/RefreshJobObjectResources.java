/*
 * Refreshes job object resources for AWS failback. It declares REPLICA_FAILBACK as its only
 * supported job type, and it uses the failover target vid from the job context as the source vid
 * instead of the job object's own source.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRefreshJobObjectResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

	// Members

	public static final String BEAN_NAME = "AwsFailbackRefreshJobObjectResources";
	/**
	 * Built once and shared by all prototype instances of this bean.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

	// Overriding methods

	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}

	@Override
	public String getSourceVid(RunJobObjectActionRequest request) {
		return request.getContext().getFailoverTargetVid();
	}

}
