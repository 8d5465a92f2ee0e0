/*
 * Overrides the Hyper-V check for native VSS support in the site recovery source VM preparation.
 * It reads the source VM from inventory inside a gr read closure and reports its native app-aware
 * mode flag.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervPrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.siteRecovery.PrepareSourceVm {

	@Override
	protected boolean isNativeVssSupported(final SourceObject sourceObject) {
		Boolean nativeVssSupported = null;

		// getExisting and the flag read run inside the read closure, and any exception leaves the
		// value null.
		try {
			nativeVssSupported = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T extends Object> T execute() throws Exception {
					VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
					return (T) Boolean.valueOf(vm.isNativeAppAwareModeSupport());
				}
			});
		} catch (Exception e) {
			// a failed lookup counts as not supported
		}

		// Unboxing only after the null check gives false whenever the lookup threw, instead of a
		// NullPointerException.
		return nativeVssSupported != null && nativeVssSupported;
	}
}
