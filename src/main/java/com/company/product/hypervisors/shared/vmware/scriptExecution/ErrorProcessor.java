package com.company.product.hypervisors.shared.vmware.scriptExecution;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The script error processor under the name the VMware actions ask for; it reports failed guest
 * actions exactly as the generic one does.
 */
@Component("VmwareErrorProcessor")
@Scope("prototype")
public class ErrorProcessor extends com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ErrorProcessor {
}
