/*
 * Runs one Exchange item recovery for an agent session on a background task and reports its
 * progress as platform events. run creates an ItemRecoveryOperation, queues doRecover on the task
 * executor and returns the operation id at once, so callers follow the result by polling the
 * operation. doRecover registers the operation in the agent context, emits a start event with
 * converted paths, calls the recovery service, force-closes the agent session synchronously, then
 * marks the operation and emits a completion event. Failures in event emission, stop signalling
 * and session close are logged through the alerter and do not change the operation's outcome.
 */
package com.company.product.services.rts.exchange.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.exchange.core.ExchangeRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.util.RtsUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeRecoveryOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private ExchangeRecoveryService exchangeRecoveryService;
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    /**
     * The returned id comes from the new operation, not from the recovery, which runs later on the
     * executor thread. Only failures while building or queueing the task become a CommonException
     * with the DEFAULT code; anything thrown inside the task is only logged.
     */
    public String run(final AgentSessionContext agentContext, final ExchangeRecoveryRequest request) {
        try {
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // An empty RecoveryRequest is attached here so that doRecover can later hang the stop
            // callback on it.
            operation.setRequest(new RecoveryRequest());

            taskExecutorService.queue(Lang.get("services.rts.recovery.task"),
                    BasicAccountInfo.create(), task -> {
                try {
                    doRecover(agentContext, request, operation);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            // The operation is put into the agent context only when doRecover starts, so a status
            // lookup made right after this return may not find it yet.
            return operation.getId();

        } catch (Throwable t) {
            throw new CommonException(ExceptionCode.DEFAULT, t);
        }
    }

    private void doRecover(AgentSessionContext agentContext, ExchangeRecoveryRequest request, ItemRecoveryOperation operation) {
        // Session CIFS credentials replace the request's credentials only when present; otherwise
        // the request keeps its own.
        if (agentContext.getCifsCredentials() != null) {
            request.setCredentialDto(agentContext.getCifsCredentials());
        }

        // Registering under the operation id is what lets later status or remove calls for this
        // session find the operation.
        agentContext.getOperations().put(operation.getId(), operation);

        // preparing for event
        FilesystemObjectNameResolver resolver = agentContext.getVirtualMountSessionContext().getResolver();
        // Converted paths are used only for the start event; the request passed to recover keeps
        // its original paths.
        List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
        for (String path : request.getPaths()) {
            convertedPaths.add(RtsUtils.convertPath(path, resolver, true));
        }
        // The start event goes out before the operation is marked started, and a failure inside it
        // does not stop the recovery.
        notifyOnStart(operation.getId(), request, agentContext, convertedPaths);

        // This stays null if recover throws. The catch block then falls back to the error's own
        // description.
        RecoveryResponse response = null;
        try {
            operation.setStarted();

            RecoveryRequest recoveryRequest = ((RecoveryRequest) operation.getRequest());
            // A stop request on the operation sends the stop signal only while the agent context
            // reports a recovery in progress; a send failure is logged and not rethrown.
            recoveryRequest.setStopCallback(() -> {
                if (agentContext.isRecoveryInProgress()) {
                    try {
                        exchangeRecoveryService.sendStopSignal(agentContext);
                    } catch (RtsItemRecoveryServiceException e) {
                        alerter.error(e);
                    }
                }
            });

            // Blocks this background thread until the service returns. A null response would make
            // the isFailed check below throw, sending the run to the catch block as a failure.
            response = exchangeRecoveryService.recover(agentContext, request, operation);
            alerter.l7info("services.rts.response", response);


            // The session is force-closed synchronously whatever the response says, and before the
            // final status is set; a close failure is only logged.
            CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
                    .setExplicitContext(agentContext)
                    .setAccountInfo(BasicAccountInfo.create())
                    .setForce(true)
                    .setAsync(false);
            try {
                agentSessionCloseOperation.run(closeRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }

            // The stop flag is read after recovery, so a non-failed response whose request was
            // stopped is marked succeeded but reported as STOPPED.
            boolean wasStopped = operation.getRequest().isStop();
            if (response.isFailed()) {
                operation.setFailed().setReason(response.getReason());
                notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());
            } else {
                operation.setSucceeded();
                notifyOnCompletion(agentContext.getVirtualMountSessionContext(),
                        wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED,
                        operation.getId(), operation.getReason());
            }
        } catch (Throwable t) {
            // The same forced synchronous close is repeated on the failure path, so the agent
            // session is released when recover throws.
            CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
                    .setExplicitContext(agentContext)
                    .setAccountInfo(BasicAccountInfo.create())
                    .setForce(true)
                    .setAsync(false);
            try {
                agentSessionCloseOperation.run(closeRequest);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            alerter.error(t);
            // For example, if recover throws an IllegalStateException with message "x", the reason
            // becomes "java.lang.IllegalStateException: x".
            String reason = response != null && response.getReason() != null ? response.getReason() : t.toString();
            operation.setFailed().setReason(reason);
            notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), reason);
        }
    }

    /**
     * Looks up the target backup object to put its name in the event, fills the session DTO with
     * fixed values (no OLR support, no app scan, Exchange app type) and includes the agent's
     * connection details. Any failure, including a missing target, is logged and swallowed.
     */
    private void notifyOnStart(String operationUuid, ExchangeRecoveryRequest request, AgentSessionContext agentContext, List<String> convertedPaths) {
        try {
            VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
            VirtualMountSessionContext virtualMountSessionContext = agentContext.getVirtualMountSessionContext();
            // The target id is held as a string and parsed with Long.valueOf; a non-numeric id
            // throws NumberFormatException, which the catch below logs.
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(gr,
                    InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(),
                            Long.valueOf(virtualMountSessionContext.getTargetId())));
            alerter.eventInfo(EventConstants.SOURCE.RTS, new ExchangeRecoveryStartedEvent(agentContext.getUuid(),
                    context.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(context.getHvType())
                            .setTargetType(context.getTargetType())
                            .setTargetId(context.getTargetId())
                            .setSavePointId(context.getSpId())
                            .setOlrSupport(false)
                            .setAppScan(false)
                            .setAppType(FlrConstants.APP_TYPE.EXCHANGE),
                    new AgentSessionRequestDto()
                            .setCredentialDto(agentContext.getCredential())
                            .setInstance(agentContext.getInstance())
                            .setVid(agentContext.getVid())
                            .setIpAddress(agentContext.getIpAddress())
                            .setPort(agentContext.getPort()),
                    new ExchangeRecoveryRequestDto(request)
                            .setPaths(convertedPaths),
                    targetBackupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Uses ERROR severity only for FAILED and INFO for every other status, such as COMPLETED and
     * STOPPED. Like notifyOnStart, it logs and swallows lookup or emission failures.
     */
    private void notifyOnCompletion(VirtualMountSessionContext virtualMountSessionContext, FlrConstants.OPERATION_STATUS operationStatus, String operationUuid, String reason) {
        try {
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(gr,
                    InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(),
                            Long.valueOf(virtualMountSessionContext.getTargetId())));
            alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new ExchangeRecoveryCompleteEvent(
                            operationUuid,
                            operationStatus,
                            reason,
                            targetBackupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
