/*
 * Request that wraps one NasFileShare for discovery; the share is fixed in the constructor and is
 * only read back through the getter, since there is no setter.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.request.AbstractRequest;

public class DiscoverNasFileShareRequest extends AbstractRequest {
	private NasFileShare nasFileShare;

	public DiscoverNasFileShareRequest(NasFileShare nasFileShare) {
		this.nasFileShare = nasFileShare;
	}

	public NasFileShare getNasFileShare() {
		return nasFileShare;
	}
}
