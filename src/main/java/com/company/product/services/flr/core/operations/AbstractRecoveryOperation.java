/*
 * Runs an item recovery in the background. run converts the request, registers an operation under
 * the context lock, and queues doRecover on the task executor with the caller's account info.
 * doRecover sends a started event, attaches a progress listener, calls the session's recover, and
 * records success or failure before sending a complete event. Whatever the outcome, it finally
 * calls closeIfPending with the same account info. All events are built by subclass hooks inside
 * sendEvent, so a failing event never changes the recovery's outcome.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Recovers items of a session through the session's own recovery, as a background operation of the
 * session that keeps it open while it runs. Its start, progress and end are reported as events.
 *
 * @param <R> the recovery request of the remote API
 * @param <P> the recovery request the session takes
 */
public abstract class AbstractRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session, R, P extends SessionRecoveryRequest>
        extends AbstractItemRecoveryOperation<T, S> implements CloseableItemRecoveryOperation<T, S> {

    /**
     * Builds the session's recovery request from the remote API's one.
     */
    protected abstract P createSession(R recoveryRequest) throws ItemRecoveryServiceException;

    protected abstract BasicEvent prepareStartedEvent(R recoveryRequest, T sessionContext, String operationUuid,
                                                      SessionRequestDto sessionRequestDto);

    protected abstract BasicEvent prepareProgressEvent(String operationUuid, long totalFound, T sessionContext);

    protected abstract BasicEvent prepareCompleteEvent(T sessionContext, String operationUuid,
                                                       FlrConstants.OPERATION_STATUS operationStatus, String operationReason);

    /**
     * The reason a failed recovery reports.
     */
    protected String prepareRecoveryResponseReason(Throwable throwable, P sessionRecoveryRequest, T sessionContext) {
        return Utils.getDescription(throwable);
    }

    /**
     * Queues the recovery and returns the id of its operation, whose status tells how it goes.
     */
    public String run(R recoveryRequest) throws ItemRecoveryServiceException {
        // The request is converted first, because the session uuid that locates the context is
        // read from the converted request.
        P sessionRecoveryRequest = createSession(recoveryRequest);
        T sessionContext = retrieveContext(sessionRecoveryRequest.getSessionUuid());
        ItemRecoveryOperation operation = new ItemRecoveryOperation(sessionRecoveryRequest, false);
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
            sessionContext.getOperations().put(operation.getId(), operation);
        }
        // The account info is captured before queuing and handed to both the task and the close
        // that may follow it.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        try {
            taskExecutorService.queue(Lang.get("services.rts.recovery.task"), accountInfo,
                    factory -> doRecover(sessionContext, recoveryRequest, sessionRecoveryRequest, operation, accountInfo));
        } catch (Throwable t) {
            // If queuing fails, the operation is marked failed and the error is wrapped. The
            // operation stays in the session's map.
            synchronized (sessionContext.getLOCK()) {
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            throw new ItemRecoveryServiceException(t);
        }
        return operation.getId();
    }

    private void doRecover(T sessionContext, R recoveryRequest, P sessionRecoveryRequest, ItemRecoveryOperation operation,
                           BasicAccountInfo accountInfo) {
        // The event is passed as a supplier, so sendEvent also catches failures while the event is
        // being built.
        sendEvent(PlatformEventConstants.SEVERITY.INFO, () -> prepareStartedEvent(recoveryRequest, sessionContext, operation.getId(),
                toSessionRequestDto(sessionContext)));
        // Starting at -1 means the first report, even a count of 0, sends an event. After that, an
        // event is sent only when the count changes: reports of 5, 5 and 7 send events for 5 and
        // 7.
        AtomicLong reportedFound = new AtomicLong(-1);
        sessionRecoveryRequest.setProgressListener((totalFound, progress) -> {
            // Progress and found count are set on the operation from the listener without taking
            // the context lock.
            operation.setProgress(progress).setFound(totalFound);
            if (reportedFound.getAndSet(totalFound) != totalFound) {
                sendEvent(PlatformEventConstants.SEVERITY.INFO, () -> prepareProgressEvent(operation.getId(), totalFound, sessionContext));
            }
        });
        try {
            synchronized (sessionContext.getLOCK()) {
                operation.setStarted();
            }
            alerter.l7info("services.rts.recovery.started", sessionContext.getUuid(), operation.getId());
            ((ItemRestoreSession<?, ?, ?, ?, ?, ?, ?>) sessionContext.getSession()).recover(sessionRecoveryRequest);
            synchronized (sessionContext.getLOCK()) {
                operation.setSucceeded();
            }
            // The stop flag is read after recover returns. A stopped recovery still marks the
            // operation succeeded, but its event reports STOPPED.
            FlrConstants.OPERATION_STATUS status = sessionRecoveryRequest.isStop()
                    ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
            sendEvent(PlatformEventConstants.SEVERITY.INFO, () -> prepareCompleteEvent(sessionContext, operation.getId(), status, null));
        } catch (Throwable t) {
            alerter.error(t);
            String reason;
            try {
                // The subclass's reason hook may itself throw. In that case the generic
                // description of the original error is used instead.
                reason = prepareRecoveryResponseReason(t, sessionRecoveryRequest, sessionContext);
            } catch (Throwable t1) {
                alerter.error(t1);
                reason = Utils.getDescription(t);
            }
            synchronized (sessionContext.getLOCK()) {
                operation.setFailed().setReason(reason);
            }
            // An effectively final copy, so the lambda below can capture the reason.
            String failureReason = reason;
            sendEvent(PlatformEventConstants.SEVERITY.ERROR, () -> prepareCompleteEvent(sessionContext, operation.getId(),
                    FlrConstants.OPERATION_STATUS.FAILED, failureReason));
        } finally {
            // Runs after success and after failure alike, so a close asked for during the recovery
            // is always acted on.
            closeIfPending(sessionContext, accountInfo);
        }
    }

    /**
     * An event that cannot be built or sent is only logged; the recovery goes on.
     */
    private void sendEvent(PlatformEventConstants.SEVERITY severity, Supplier<BasicEvent> event) {
        try {
            // The supplier is called inside the try, so both building and sending are covered.
            alerter.event(severity, EventConstants.SOURCE.RTS, event.get());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
