/*
 * Discovers one stored AMI again in AWS and either updates the stored copy or marks it NOT_FOUND.
 * The AMI's discovery item and region are read inside gr.readAndReturn and returned as a pair.
 * They are then reattached, and their credentials and region uuid are used to query the image by
 * its AMI id.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class RefreshAmiOperation extends AbstractAwsAmiRefreshOperation {

	public void run(final RefreshAmiRequest request) throws AwsDiscoveryServiceException {
		try {
			final Ami ami = gr.reattach(request.getAmi());
			Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Ami amiLocal = gr.reattach(request.getAmi());
					// The unchecked cast to T is the way this closure returns the pair through a
					// generic result.
					return (T) new ImmutablePair<AwsDiscoveryItem, Region>(amiLocal.getDiscoveryItem(), amiLocal.getRegion());
				}
			});
			AwsDiscoveryItem di = gr.reattach(info.getOne());
			Region region = gr.reattach(info.getTwo());
			Ami newAmi = DiscoveryUtils.discoverImage(di, region.getUuid(), ami.getAmiId(), DatetimeUtils.
					getCurrentDatetime());
			// A null result means the image was not found in AWS.
			if (newAmi == null) {
				// If amiService.exists reports the AMI as existing, nothing is written.
				if (amiService.exists(ami)) {
					return;
				}
				gr.write(() -> {
					Ami amiLocal = gr.reattach(ami);
					// Otherwise only the updated time and the NOT_FOUND condition change; the
					// other fields keep their stored values.
					amiLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.NOT_FOUND);
				});
			}
			else {
				// The update is keyed by the stored AMI's replica uuid, together with the freshly
				// discovered image.
				updateAmi(ami.getReplicaUuid(), di, region.getUuid(), newAmi);
			}
		} catch (final Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}
}
