/*
 * Holds the bundle to fetch; SupportService.download reattaches it through the resolver before
 * checking readiness and resolving its file.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

public class DownloadSupportBundleRequest extends AbstractRequest {
	
	private SupportBundle supportBundle;
	
	public SupportBundle getSupportBundle() {
		return supportBundle;
	}
	
	public DownloadSupportBundleRequest setSupportBundle(SupportBundle supportBundle) {
		this.supportBundle = supportBundle;
		return this;
	}

}
