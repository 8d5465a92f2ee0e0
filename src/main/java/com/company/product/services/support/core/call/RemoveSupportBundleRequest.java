/*
 * Names one bundle to remove. Callers build it directly, or doRemoveAllSupportBundle builds one
 * per bundle and copies flags from the bulk request.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

public class RemoveSupportBundleRequest extends AsyncSupportedRequest {
	
	private SupportBundle supportBundle;
	
	public RemoveSupportBundleRequest(SupportBundle supportBundle) {
		this.supportBundle = supportBundle;
	}
	
	public SupportBundle getSupportBundle() {
		return supportBundle;
	}

}
