/*
 * Bulk removal request. The target is fixed at construction and passed to getAll in
 * SupportService, which then removes each matching bundle in turn.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

public class RemoveAllSupportBundleRequest extends AsyncSupportedRequest {
	
	private SupportBundle.TARGET target;
	
	public RemoveAllSupportBundleRequest(SupportBundle.TARGET target) {
		this.target = target;
	}
	
	public SupportBundle.TARGET getTarget() {
		return target;
	}

}
