/*
 * Carries the outcome of a vCloud name uniqueness check and, for DUPLICATE_FOUND, the discovery
 * item that already owns the name; the shown detector passes null for the item in the other two
 * outcomes.
 */
package com.company.product.hypervisors.vcloud.discovery.core.parse;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

public class UniquenessAssessmentResult {
	
	public static enum RESULT {
		NOTHING_FOUND,
		MATCH_FOUND,
		DUPLICATE_FOUND
	}
	
	private RESULT result;
	
	private VcloudDiscoveryItem di;
	
	
	public UniquenessAssessmentResult(RESULT result, 
							   VcloudDiscoveryItem di) {
		this.result = result;
		this.di = di;
	}


	public VcloudDiscoveryItem getExistingDi() {
		return di;
	}

	public RESULT getResult() {
		return result;
	}
}
