/*
 * Holds the most recent RunIctOnSourceObjectResponse for an action object: the constructor stores
 * it and getLastResponse returns that same reference.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.precondition;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

public class IctActionObjectState {
	RunIctOnSourceObjectResponse lastResponse;
	
	public IctActionObjectState(RunIctOnSourceObjectResponse lastResponse) {
		this.lastResponse = lastResponse;
	}
	
	public RunIctOnSourceObjectResponse getLastResponse() {
		return lastResponse;
	}
}
