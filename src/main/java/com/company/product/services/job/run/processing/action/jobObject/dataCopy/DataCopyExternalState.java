/*
 * Holds a mutable list of plugin failure reasons, initially empty; the getter returns the list
 * itself, so callers add to it directly.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;

import java.util.ArrayList;
import java.util.List;

public class DataCopyExternalState {

	private List<ExtendedCallResult.REASON> pluginFailureReasonHistory = new ArrayList<>(3);

	public List<ExtendedCallResult.REASON> getPluginFailureReasonHistory() {
		return pluginFailureReasonHistory;
	}

}
