/*
 * Holds the load results for a registered site recovery action run. Unlike the job-run response,
 * the list is fixed in the constructor and has no setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

public class RegisterSiteRecoveryActionRunResponse {
	private final List<LoadResult> list;

	public List<LoadResult> getList() {
		return list;
	}

	public RegisterSiteRecoveryActionRunResponse(List<LoadResult> list) {
		this.list = list;
	}
}
