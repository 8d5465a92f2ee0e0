/*
 * Nutanix-specific request for the differential mode lookup; it adds nothing to the inherited
 * fields or behaviour.
 */
package com.company.product.hypervisors.nutanix.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

public class NutanixGetDifferentialModeRequest
    extends AbstractGetDifferentialModeRequest
{

}
