/*
 * Hyper-V subtype of the generic request that the selection service casts to.
 */
package com.company.product.hypervisors.hyperv.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

public class HypervGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {
}
