/*
 * Event raised when an Active Directory recovery ends, declared non-transient with info, warning
 * or error severity. The constructor stores the operation id, status and status text, then picks
 * localization keys for the title and description from the status. Only COMPLETED, FAILED and
 * STOPPED are accepted, mapping to the suffixes success, fail and stop. backupObjectName is not
 * kept as a field; it is used only as a description argument.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

@EventObject(
		uuid = "2C9094285B8B2F70015B8B90EC420051",
		id = "rts.msad.recovery.complete",
		isTransient = false,
		supportedSeverities =
				{
					PlatformEventConstants.SEVERITY.INFO,
					PlatformEventConstants.SEVERITY.WARNING,
					PlatformEventConstants.SEVERITY.ERROR
				}
	)
public class MsAdRecoveryCompleteEvent extends AbstractEvent {

	private String operationUuid;
	private FlrConstants.OPERATION_STATUS status;
	private String statusDesc;


	public MsAdRecoveryCompleteEvent(
			String operationUuid,
			FlrConstants.OPERATION_STATUS status,
			String statusDesc,
			String backupObjectName) {
		super();
		this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = statusDesc;

        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = statusDesc;

        String result;
		// Any other status throws FeatureNotSupportedException before a title is set, so callers
		// must pass one of these three; a null status throws NullPointerException at the switch.
		switch (status) {
		case COMPLETED:
			result = "success";
			break;
		case FAILED:
			result = "fail";
			break;

		case STOPPED:
			result = "stop";
			break;

		default:
			throw new FeatureNotSupportedException("unsupported status: " + status);
		}

		// For FAILED, the title key becomes activity.recovery.msad.complete.title.fail. The
		// description key gets the same suffix and receives backupObjectName and
		// getReason(statusDesc) as its arguments.
		setL7Title( "activity.recovery.msad.complete.title." + result);
		setL7Description("activity.recovery.msad.complete.text." + result, backupObjectName, getReason(statusDesc));
	}


	public String getOperationUuid() {
		return operationUuid;
	}

	public FlrConstants.OPERATION_STATUS getStatus() {
		return status;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

}
