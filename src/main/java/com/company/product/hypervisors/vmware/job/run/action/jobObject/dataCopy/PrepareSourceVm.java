/*
 * VMware version of the shared source-VM preparation action. It reports native VSS and native
 * script execution as supported for every source object. When the agent-install action fails on a
 * VM, it connects to that VM's host, reads the guest's VMware Tools running and version status,
 * and raises an EventError107 job-execution alarm with those values. Both statuses fall back to
 * the localized "common.na" text when the guest info is missing.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.shared.vmware.event.EventError107;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.GuestInfo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested, under the
 * name held in BEAN_NAME.
 */
@Component(PrepareSourceVm.BEAN_NAME)
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.jobObject.PrepareSourceVm {

    public static final String BEAN_NAME = "VmwarePrepareSourceVm";

    /*============
     * Deciders
     *===========*/

    @Override
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        // Always true, whatever the source object, so the native VSS path is never ruled out for
        // VMware sources.
        return true;
    }

    @Override
    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        // Always true, so native script execution is allowed for every VMware source object.
        return true;
    }

    /*=========================
     * Handle VMware failure reason
     *========================*/

    @Override
    protected void tryToProcessVmWareFailureReason(VirtualMachine sourceItem) throws Exception {
        // The cast requires the shared VirtualMachine to be the VMware discovery model; any other
        // implementation throws ClassCastException before the host is contacted.
        final com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) sourceItem;
        VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
        // Localized texts are resolved before runOn, so the callback only reads the host and
        // raises the alarm.
        final String NA = Lang.get("common.na");
        final String actionName = Lang.get("services.jobrunner.jo.action.os.install.agent.name");
        final String vmName = vm.getName();
        // The managed-object id from vmInfo is resolved against the service instance that runOn
        // opens for the VM's host.
        VmwareUtils.runOn(vmInfo.getHostInfo(), serviceInstance -> {
            /*
             * Retrieve tools status
             */
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), serviceInstance);
            GuestInfo info = vmwareVm.getGuest();
            // Both statuses stay null when getGuest returns null; the alarm then shows the NA text
            // for each.
            String toolsRunning = null;
            String toolsVersion = null;
            if (info != null) {
                toolsRunning = info.getToolsRunningStatus();
                toolsVersion = info.getToolsVersionStatus();
            }

            /*
             * Display
             */
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError107(actionName, vmName, toolsRunning == null ? NA : CommonUtils.firstNonEmpty(toolsRunning, NA),
                    toolsVersion == null ? NA : CommonUtils.firstNonEmpty(toolsVersion, NA))
            );
        });

    }

}
