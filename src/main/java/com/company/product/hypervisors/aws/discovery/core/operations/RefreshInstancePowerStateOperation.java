/*
 * Reads the current power state of one stored EC2 instance from AWS through an AwsEc2Cloud client
 * and saves it with a new updated time.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.amazonaws.services.ec2.model.Instance;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshInstancePowerStateOperation extends AbstractAwsEc2InstanceRefreshOperation {
	@Autowired private BrandingResolver brandingResolver;
	@Autowired private VolatileObjectService volatileObjectService;

	public void run(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
		try {
			ec2Instance = gr.reattach(ec2Instance);
			// The client is built from the instance itself together with the resolver, alerter,
			// branding and volatile-object services.
			AwsEc2Cloud awsEc2Cloud = AwsEc2Cloud.createAwsEc2Cloud(ec2Instance, gr, alerter, brandingResolver,
					volatileObjectService);
			Instance instance = awsEc2Cloud.getInstance(ec2Instance.getInstanceId());
			// The AWS state name is mapped to the stored enum with STATE.getByValue, and the
			// updated time is set to now.
			ec2Instance.setState(Ec2Instance.STATE.getByValue(instance.getState().getName()))
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			gr.save(ec2Instance);
		} catch (Throwable t) {
			// Failures from the AWS call, the mapping or the save are all wrapped as
			// AwsDiscoveryServiceException.
			throw new AwsDiscoveryServiceException(t);
		}
	}
}
