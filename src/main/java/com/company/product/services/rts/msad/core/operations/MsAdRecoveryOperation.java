/*
 * Starts a directory recovery as a background task and returns the id of its operation at once.
 * run registers the operation in the agent session, wires the request's stop callback to the
 * agent's stop signal, and queues doRecover. doRecover sends a started event, marks the operation
 * started, calls the recovery service, and stores either the failure reason or the users the
 * script reported. It then sends a completion event with FAILED, STOPPED or COMPLETED. Every
 * change to the operation happens under the session lock.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryCompleteEvent;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryStartedEvent;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Recovers Active Directory objects of an agent session in the background and returns the id of
 * its operation. The finished operation's result lists the users that got a new password, for the
 * recovered users report.
 */
@Component
public class MsAdRecoveryOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    public String run(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
        try {
            AgentSessionContext context = getSessionContext(request.getSessionUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getSessionUuid()));
            }
            // Registered before the task is queued, so the returned id already exists in the
            // session when the caller first uses it.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(request, false);
            synchronized (context.getLOCK()) {
                context.getOperations().put(operation.getId(), operation);
            }
            // Stopping the request sends a stop signal to the agent; a failure to send it is
            // reported to the alerter and never reaches whoever stopped the request.
            request.setStopCallback(() -> {
                try {
                    msAdRecoveryService.sendStopSignal(context);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            // Queued rather than run here, so run returns at once and the outcome appears on the
            // operation later.
            taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(),
                    factory -> doRecover(context, request, operation));
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Background body of a recovery. Each event call is guarded, so a reporting failure never
     * stops the recovery or leaves the operation unfinished, and recover itself never throws.
     */
    private void doRecover(AgentSessionContext context, MsAdItemRecoveryRequest request, ItemRecoveryOperation operation) {
        VirtualMountSessionContext mountContext = context.getVirtualMountSessionContext();
        String backupObjectName = getBackupObjectName(mountContext);
        try {
            // Without a mount session, the started event carries no mount uuid and no session
            // request.
            alerter.eventInfo(EventConstants.SOURCE.RTS, new MsAdRecoveryStartedEvent(context.getUuid(),
                    mountContext == null ? null : mountContext.getUuid(), operation.getId(),
                    mountContext == null ? null : new SessionRequestDto().setHvType(mountContext.getHvType())
                            .setTargetType(mountContext.getTargetType()).setTargetId(mountContext.getTargetId())
                            .setSavePointId(mountContext.getSpId()).setAppType(FlrConstants.APP_TYPE.MS_AD),
                    new AgentSessionRequestDto().setVid(context.getVid()).setIpAddress(context.getIpAddress())
                            .setPort(context.getPort()).setCredentialDto(context.getCredential()),
                    new MsAdRecoveryRequestDto(request), backupObjectName));
        } catch (Throwable t) {
            alerter.error(t);
        }
        synchronized (context.getLOCK()) {
            operation.setStarted();
        }
        MsAdItemRecoveryResponse response = msAdRecoveryService.recover(context, request);
        @SuppressWarnings("unchecked")
        List<MsAdUserInfo> users = response.getRecoveryResult();
        synchronized (context.getLOCK()) {
            if (response.isFailed()) {
                operation.setFailed().setReason(response.getReason());
            } else {
                // A successful response without a user list counts as zero users found.
                MsAdUserInfo[] recovered = users == null ? new MsAdUserInfo[0] : users.toArray(new MsAdUserInfo[0]);
                operation.setResult(new MsAdItemRecoveryResult(recovered)).setSucceeded().setFound(recovered.length);
            }
        }
        // Failure wins over stop. A failed response is FAILED even when a stop was requested; a
        // successful one is STOPPED if the request was stopped, otherwise COMPLETED.
        FlrConstants.OPERATION_STATUS status = response.isFailed() ? FlrConstants.OPERATION_STATUS.FAILED
                : request.isStop() ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
        try {
            alerter.event(response.isFailed() ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new MsAdRecoveryCompleteEvent(operation.getId(), status, response.getReason(), backupObjectName));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns the "common.na" text when there is no mount session, when the inventory has no such
     * object, or when the lookup throws; it never throws itself.
     */
    private String getBackupObjectName(VirtualMountSessionContext context) {
        try {
            BackupObject backupObject = context == null ? null
                    : InventoryUtils.get(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
            return backupObject == null ? Lang.get("common.na") : backupObject.getName();
        } catch (Throwable t) {
            alerter.error(t);
            return Lang.get("common.na");
        }
    }
}
