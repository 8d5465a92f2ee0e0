/*
 * Holds the result of a uniqueness check and, for a duplicate, the other discovery item that
 * shares the same tenant and client ids.
 */
package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

public class UniquenessAssessmentResult {

	/**
	 * These mean: no item has the ids, only the checked item has them, or another item has them.
	 */
	public enum RESULT {
		NOTHING_FOUND,
		MATCH_FOUND,
		DUPLICATE_FOUND
	}
	
	private RESULT result;
	
	
	/**
	 * Office365UniquenessDetector sets this only with DUPLICATE_FOUND; in every other case it is
	 * null.
	 */
	private Office365DiscoveryItem existingDi;
	
	
	public UniquenessAssessmentResult(RESULT result, Office365DiscoveryItem existingDi) {
		this.result = result;
		this.existingDi = existingDi;
	}

	public RESULT getResult() {
		return result;
	}

	
	
	public Office365DiscoveryItem getExistingDi() {
		return existingDi;
	}
	
	
	
	
}
