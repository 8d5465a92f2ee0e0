/*
 * Names the bundle to send and a forceSendCallHome flag. Both are fixed at construction;
 * generateAndSend always builds it with the flag false after generating the bundle.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

public class SendSupportBundleRequest extends AsyncSupportedRequest {
	
	/**
	 * There is no setter, so the flag is fixed at construction and can only be read through
	 * isForceSendCallHome.
	 */
	private boolean forceSendCallHome;
	private SupportBundle supportBundle;
	
	public SendSupportBundleRequest(SupportBundle supportBundle, boolean forceSendCallHome) {
		
		this.forceSendCallHome = forceSendCallHome;
		this.supportBundle = supportBundle;
		
	}
	
	public boolean isForceSendCallHome() {
		return forceSendCallHome;
	}
	
	public SupportBundle getSupportBundle() {
		return supportBundle;
	}

}
