/*
 * Holds one RESULT value fixed at construction; there is no setter, so the outcome cannot change
 * afterwards.
 */
package com.company.product.hypervisors.vcloud.util;

public class WaitForToolsResponse {

	public enum RESULT {
		RUNNING, NOT_RUNNING, TIMEOUT, STOPPED
	}

	private RESULT result;

	public WaitForToolsResponse(WaitForToolsResponse.RESULT result) {
		this.result = result;
	}

	public WaitForToolsResponse.RESULT getResult() {
		return this.result;
	}
}
