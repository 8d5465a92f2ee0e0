/*
 * Locks failback resources using the failover target vid from the job context as the source vid;
 * all other locking behavior comes from the base class.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackLockResources.BEAN_NAME)
@Scope("prototype")
public class FailbackLockResources extends AbstractFailbackLockResources {

	// Members

	public final static String BEAN_NAME = "AwsFailbackLockResources";

	// Overriding methods

	@Override
	public String getSourceVid(RunJobObjectActionRequest request) {
		return request.getContext().getFailoverTargetVid();
	}

}
