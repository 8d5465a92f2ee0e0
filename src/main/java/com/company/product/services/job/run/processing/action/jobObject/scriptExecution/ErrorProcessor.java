/*
 * Turns a failure from a guest script action into a user-facing alarm. The exception is logged
 * first, then unwrapped to its root cause, and that cause's simple class name picks the event:
 * EventError106 when a power state is known, EventError108 for credential failures and SMB errors
 * other than access denied, and EventError105 with a reason text otherwise. Every path raises
 * exactly one alarm.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.hypervisors.shared.vmware.event.EventError108;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError106;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ErrorProcessor {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    private static final String POWERED_OFF = "POWERED_OFF";

    public void processException(Exception e, Identifiable vm, String actionName) throws Exception {
        // Logs the original exception with all its wrappers, before the root cause is taken below.
        alerter.error(e);
        String vmName = vm.getName();
        Throwable t = Utils.getRootCause(e);
        // Dispatch on the simple class name of the root cause
        switch (t.getClass().getSimpleName()) {
            case "ServiceConfigurationException":

                VmSummaryProvider.POWER_STATE powerState = ((ServiceConfigurationException) t).getPowerState();
                // ScriptExecutionImpl.init attaches a power state when the agent holder has no
                // host info but knows the VM's state; without one, the failure is reported as an
                // agent failure under SOURCE.JOB rather than SOURCE.JOB_EXECUTION.
                if (powerState != null) {
                    // OFF is reported with the fixed text POWERED_OFF; any other state is reported
                    // by its String.valueOf form.
                    if (powerState == VmSummaryProvider.POWER_STATE.OFF) {
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError106(actionName, vmName, POWERED_OFF));
                    } else {
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError106(actionName, vmName, String.valueOf(powerState)));
                    }
                } else {
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventError105(actionName, vmName, Lang.get("notification.error105.reason.agent.failure")));
                }
                break;

            case "SMBApiException":
                SMBApiException smbException = (SMBApiException) Utils.getRootCause(t);
                NtStatus status = smbException.getStatus();
                // Only STATUS_ACCESS_DENIED gets the insufficient-permissions reason; every other
                // NT status, null included, produces the same EventError108 as a credential
                // failure.
                if (status != null && status == NtStatus.STATUS_ACCESS_DENIED) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(actionName, vmName, Lang.get("notification.error105.reason" + ".insufficient.permissions")));

                } else {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError108(actionName, vmName));
                }
                break;
            case "AuthenticationMethodFailed":
            case "InvalidCredentialsException":
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError108(actionName, vmName));
                break;
            // Anything unmatched, SmbException included, becomes EventError105 whose reason is the
            // description of the original exception e, not of its root cause.
            case "SmbException":
            default:
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(actionName, vmName, Utils.getDescription(e)));
                break;
        }
    }
}
