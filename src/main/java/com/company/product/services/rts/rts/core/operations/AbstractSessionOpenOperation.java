/*
 * Creates an item recovery session and starts opening it in the background, returning at once with
 * the new session UUID and the id of the operation that tracks the open. A context from the
 * subclass factory is filled from the request, given one registered operation, and stored in the
 * ephemeral store under a random UUID with a callback. The callback keeps the entry alive while a
 * prolongable operation is in progress, and once the entry is removed it closes the session
 * without forcing. The open itself runs as a queued task whose failures become an error event and
 * log, never an exception to the caller. closeAllSessions walks every stored context and closes
 * each one.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

public abstract class AbstractSessionOpenOperation<T extends AbstractSessionContext<T, S>, S extends Session> extends AbstractItemRecoveryOperation<T, S> implements CloseableItemRecoveryOperation<T, S> {

    private SessionOpenService<T, S> sessionOpenService;

    /**
     * The returned context is mutated and stored under a fresh UUID, so a shared instance would
     * let concurrent sessions overwrite each other.
     */
    protected abstract T newSessionOpenContext();

    protected void setSessionOpenService(SessionOpenService<T, S> sessionOpenService) {
        this.sessionOpenService = sessionOpenService;
    }

    /**
     * Takes the open service as an argument, so callers can use one other than the injected field,
     * which the single-argument overload passes.
     */
    public OpenResponse run(OpenRequest openRequest, final SessionOpenService<T, S> sessionOpenService) throws ItemRecoveryServiceException {
        String sessionUuid = UUID.randomUUID().toString();
        final T sessionContext = newSessionOpenContext().setUuid(sessionUuid)
                .setUserSessionId(openRequest.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(openRequest.getType())
                .setHvType(openRequest.getHvType())
                .setTargetId(openRequest.getId())
                .setOlrSupport(openRequest.getOlrSupport())
                .setAppScan(openRequest.getAppScan())
                .setApplicationType(openRequest.getApplicationType())
                .setProxyTransporterVid(openRequest.getProxyTransporterVid());

        // The same value goes to the log and to the store; the timeout message in
        // closeSessionOnTimeout uses its own literal, so changing one means changing the other.
        int sessionTimeout = 1;
        alerter.l7info("services.flr.creating.session", sessionUuid, sessionTimeout, openRequest.toString());

        setupSavepointInfo(openRequest.getSpId(), sessionContext);

        // Registered under its id before the context is stored, so the id returned to the caller
        // resolves through the context's operation map while the open runs.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        sessionContext.getOperations().put(operation.getId(), operation);

        BasicAccountInfo runAs = BasicAccountInfo.create();
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, sessionContext, sessionTimeout,
                new EphemeralCallback() {
                    @Override
                    public boolean shouldProlong(Object object) {
                        // Reads the flag under the same context lock the close path holds while
                        // setting close-pending, so the decision to keep the entry sees a
                        // consistent state.
                        synchronized (sessionContext.getLOCK()) {
                            return sessionContext.isProlongableOperationInProgress();
                        }
                    }

                    @Override
                    public void onAfterRemove(Object object) {
                        // The removed object is cast back to the context type and closed without
                        // force.
                        closeSessionOnTimeout((T) object);
                    }
                });

        // Queued under a freshly created account; run returns before the open finishes, and the
        // operation's progress is the only view of its state.
        taskExecutorService.queue(Lang.get("services.flr.open.task"), runAs, factory -> {
            try {
                // Each progress callback writes both the progress and the running found count into
                // the registered operation.
                ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
                sessionOpenService.openSession(sessionContext, operation, progressListener, openRequest.getAppScan(),
                        openRequest.getApplicationType(), openRequest.getOriginalDriveUuids());
            } catch (Throwable t) {
                // The message is taken from the root cause of the failure, not from the outer
                // exception.
                BasicEvent event = new CommonRecoveryFailedEvent(sessionContext.getUuid(), sessionContext.getUuid(), Utils.getRootCause(t).getMessage(), openRequest.getOriginalRecoveryActivityId());
                alerter.event(PlatformEventConstants.SEVERITY.ERROR, EventConstants.SOURCE.RTS, event);
                alerter.error(t);
            }
        });

        // Sent as soon as the open is queued, before it completes and even if it later fails.
        alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionOpenedEvent(openRequest.getUserSessionId(), sessionUuid));

        return new OpenResponse(sessionUuid, operation.getId());
    }

    public OpenResponse run(OpenRequest openRequest) throws ItemRecoveryServiceException {
        return run(openRequest, sessionOpenService);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closeAllSessions() {
        // Every stored entry is cast to the context type and closed without force, one after
        // another on the calling thread.
        List<?> sessions = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");

        for (Object storedObject : sessions) {
            T session = (T) storedObject;
            alerter.l7info("services.flr.session.force.close", session.getUuid());
            closeSession(session, false);
        }
    }

    private void closeSessionOnTimeout(final T sessionContext) {
        alerter.l7info("services.flr.session.timeout", sessionContext.getUuid(), 1);
        closeSession(sessionContext, false);
    }

}
