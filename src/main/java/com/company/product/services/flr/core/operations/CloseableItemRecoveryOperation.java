/*
 * Default close handling for operations that use a session. closeSession closes a given context at
 * once, and closeIfPending closes it after an operation ends if a close was asked for in the
 * meantime. Both run the close operation from getSessionCloseOperation on a CloseContextRequest
 * that names the context explicitly. Both pass a close failure to request.failure instead of
 * throwing.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

/**
 * An operation that can close the sessions it works on, through the close operation of their kind.
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * Supplies the close operation that both default close methods run.
     */
    AbstractSessionCloseOperation<T, S> getSessionCloseOperation();

    /**
     * Only the session open operations keep track of sessions to close; others close none.
     */
    default void closeAllSessions() {
    }

    /**
     * A failure of the close goes to the request's failure handling, so closing several sessions
     * goes on after one fails.
     */
    default void closeSession(T context, boolean force) {
        CloseContextRequest<T> request = new CloseContextRequest<T>().setExplicitContext(context);
        // The force flag is passed on to the close operation unchanged.
        request.setForce(force);
        try {
            getSessionCloseOperation().run(request);
        } catch (ItemRecoveryServiceException e) {
            request.failure(e);
        }
    }

    /**
     * Closes the session in the background when a close was asked for while an operation ran and
     * no other such operation still runs.
     */
    default void closeIfPending(T context, BasicAccountInfo accountInfo) {
        boolean close;
        // The flags are read together under the lock. The close itself runs outside it, so the
        // close operation can take the lock itself.
        synchronized (context.getLOCK()) {
            close = context.isClosePending() && !context.isProlongableOperationInProgress();
        }
        if (close) {
            CloseContextRequest<T> request = new CloseContextRequest<T>().setExplicitContext(context);
            // The close is queued asynchronously under the account that started the operation, so
            // the calling thread does not wait for it.
            request.setAccountInfo(accountInfo).setAsync(true);
            try {
                getSessionCloseOperation().run(request);
            } catch (ItemRecoveryServiceException e) {
                request.failure(e);
            }
        }
    }
}
