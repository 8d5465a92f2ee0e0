/*
 * Supplies the two hooks that AbstractRunSiteRecoveryChangeVmPowerStateAction uses for a stop.
 * changeToTargetState asks the hypervisor discovery service to change the virtual machine's power
 * state, passing the item's progress listener, and then records the machine in the site recovery
 * test cleanup info. isInTargetState treats any machine that the same service does not report as
 * running as already stopped. Both methods use the inherited hypervisorDiscoveryService and let
 * HypervisorDiscoveryServiceException propagate to the caller.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;

import org.springframework.stereotype.Component;

/**
 * Stops a list of virtual machines (one virtual machine for each site recovery action item in the action).
 *
 */
@Component
public class RunSiteRecoveryStopVmAction extends AbstractRunSiteRecoveryChangeVmPowerStateAction {
	// **********************************************************************
	// *************** INNER CLASSES AND INTERFACES DECLARATION *************
	// **********************************************************************

	// **********************************************************************
	// ********************** CONSTANTS AND VARIABLES ***********************
	// **********************************************************************

	// REFERENCED BEANS

	// **********************************************************************
	// ********************* PUBLIC METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ********************* PROTECTED AND PRIVATE METHODS HERE *************
	// **********************************************************************

	// **********************************************************************
	// ********************* IMPLEMENT INTERFACES HERE **********************
	// **********************************************************************

	// **********************************************************************
	// ******************************* OVERRIDE HERE ************************
	// **********************************************************************
	@Override
	protected void changeToTargetState(VirtualMachine vm, ProgressListener actionItemExecutionPl, SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) throws HypervisorDiscoveryServiceException {
		// Change power state
		hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false, false, actionItemExecutionPl));
		// Runs only after changeVmPowerState returns normally; if that call throws, the exception
		// leaves the method before this line, so no vid is passed to accountPowerOn for that
		// machine. The vid comes from InventoryTypeService.toVid on the same VirtualMachine that
		// was put in the power state request.
		siteRecoveryTestCleanupInfo.accountPowerOn(InventoryTypeService.toVid(vm));
	}

	/**
	 * The stop target is defined negatively: a machine counts as in the target state exactly when
	 * isRunning returns false, so the result is simply the inverse of the service's running check.
	 */
	@Override
	protected boolean isInTargetState(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
		return !hypervisorDiscoveryService.isRunning(vm);
	}


	// **********************************************************************
	// *********************** HOOK METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ******************** METHODS SHARED WITH SUBCLASSES ******************
	// **********************************************************************

}
// EOF
