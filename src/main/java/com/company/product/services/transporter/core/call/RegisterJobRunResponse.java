/*
 * Holds the load results for a registered job run; the list stays null until setList is called,
 * and the setter chains.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

public class RegisterJobRunResponse {
	private List<LoadResult> list;

	public RegisterJobRunResponse setList(List<LoadResult> list) {
		this.list = list;
		return this;
	}

	public List<LoadResult> getList() {
		return list;
	}
}
