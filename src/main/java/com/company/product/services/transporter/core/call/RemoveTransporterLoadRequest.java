/*
 * Identifies one transporter load to remove by its request id, which is fixed at construction.
 */
package com.company.product.services.transporter.core.call;

public class RemoveTransporterLoadRequest {
	private final Long requestId;

	/**
	 * Only a non-null id of at least 1 passes: null, 0 and -5 fail, 1 passes.
	 */
	public boolean isValid(){
		return requestId!=null && requestId>=1L;
	}

	public Long getRequestId() {
		return requestId;
	}

	public RemoveTransporterLoadRequest(Long requestId) {
		this.requestId = requestId;
	}
}
