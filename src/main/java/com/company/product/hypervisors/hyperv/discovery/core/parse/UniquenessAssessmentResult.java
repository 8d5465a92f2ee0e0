/*
 * Pairs a uniqueness verdict with the discovery item that already owns the target. The detector
 * sets existingDi only for DUPLICATE_FOUND and leaves it null otherwise.
 */
package com.company.product.hypervisors.hyperv.discovery.core.parse;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

public class UniquenessAssessmentResult {
	
	public enum RESULT {
		NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND
	}

	private RESULT result;
	private HypervDiscoveryItem existingDi;
	
	public UniquenessAssessmentResult(RESULT result, HypervDiscoveryItem existingDi) {
		this.result = result;
		this.existingDi = existingDi;
	}

	public RESULT getResult() {
		return result;
	}

	public HypervDiscoveryItem getExistingDi() {
		return existingDi;
	}

}
