/*
 * Request that pairs a NasFileShare with a StopListener, both set once in the constructor and
 * never replaced. Only the share has a public getter, while the listener is kept in a private
 * field.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshNasFileShareRequest extends AbstractRequest {
	private NasFileShare nasFileShare;
	private StopListener stopListener;

	public RefreshNasFileShareRequest(NasFileShare nasFileShare, StopListener stopListener) {
		this.nasFileShare = nasFileShare;
		this.stopListener = stopListener;
	}

	public NasFileShare getNasFileShare() {
		return nasFileShare;
	}
}
