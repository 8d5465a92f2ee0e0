/*
 * Discovers one stored EC2 instance again by its instance id and applies the result. The discovery
 * item and region are read as a pair inside gr.readAndReturn and then reattached. The instances in
 * the discovery context decide the outcome: none means the stored instance is marked NOT_FOUND,
 * and a single inaccessible one means it is marked INACCESSIBLE. More than one is an error, and
 * exactly one accessible instance updates the stored data from the context.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class RefreshInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

	public void run(final RefreshInstanceRequest request) throws AwsDiscoveryServiceException {
		try {
			final Ec2Instance instance = gr.reattach(request.getEc2Instance());
			Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Ec2Instance instanceLocal = gr.reattach(instance);
					return (T) new ImmutablePair<AwsDiscoveryItem, Region>(instanceLocal.getDiscoveryItem(), instanceLocal.getRegion());
				}
			});
			AwsDiscoveryItem di = gr.reattach(info.getOne());
			Region region = gr.reattach(info.getTwo());
			// The alerter is passed on, so the discovery can report problems while it runs.
			AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(di, region.getUuid(), instance.getInstanceId(),
					DatetimeUtils.getCurrentDatetime(), alerter);
			if (context.getEc2Instances().isEmpty()) {
				// No match in AWS means only the updated time and the NOT_FOUND condition are
				// written.
				gr.write(() -> {
					Ec2Instance instanceLocal = gr.reattach(instance);
					instanceLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.NOT_FOUND);
				});
			}
			else if (context.getEc2Instances().size() == 1 &&
					context.getEc2Instances().get(0).getCondition() == Hierarchical.CONDITION.INACCESSIBLE) {
				// A single inaccessible match changes only the condition and the updated time; the
				// stored details are kept.
				gr.write(() -> {
					Ec2Instance instanceLocal = gr.reattach(instance);
					instanceLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.INACCESSIBLE);
				});
			}
			else if (context.getEc2Instances().size() > 1) {
				// Several instances were discovered for a single instance ID
				throw new FeatureNotSupportedException("EC2 instance not found: "+instance.getUuid());
			}
			else {
				// Exactly one accessible match: updateInstance stores what the context discovered.
				updateInstance(di, region.getUuid(), context);
			}
		} catch (final Throwable t) {
			// Every failure, including the one thrown for several matches, reaches the caller as
			// AwsDiscoveryServiceException.
			throw new AwsDiscoveryServiceException(t);
		}
	}

}
