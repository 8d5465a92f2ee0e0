/*
 * Closes an item recovery session, taking the context either directly from the request or by
 * looking up the session UUID in the ephemeral store, and runs the close either inline or as a
 * queued task as the request asks. Unless the close is forced, a session with a prolongable
 * operation in progress is only marked close-pending. Otherwise, under the context lock,
 * unfinished operations are told to stop, operations and cached list results are cleared, and the
 * state becomes CLOSED. The session close service is then called outside the lock, and the stored
 * entry is reclaimed. setSessionCloseService must have been called before a close reaches the
 * service.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.Objects;

public abstract class AbstractSessionCloseOperation<T extends AbstractSessionContext<T, S>, S extends Session> extends AbstractItemRecoveryOperation<T, S> {

  private SessionCloseService<T, S> sessionCloseService;

  protected void setSessionCloseService(SessionCloseService<T, S> sessionCloseService) {
    this.sessionCloseService = sessionCloseService;
  }

  /**
   * Uses the context carried by the request, so no store lookup happens; anything thrown on the
   * inline path is wrapped, while failures of a queued close go to the request's failure callback
   * instead.
   */
  public void run(CloseContextRequest<T> closeContextRequest) throws ItemRecoveryServiceException {
    try {
      runCloseRequest(closeContextRequest.getExplicitContext(), closeContextRequest);
    } catch (Throwable t) {
      throw new ItemRecoveryServiceException(t);
    }
  }

  public void run(CloseRequest closeRequest) throws ItemRecoveryServiceException {
    try {
      // An absent context is logged and the call returns without error, so closing an unknown or
      // already removed session is a no-op.
      T sessionContext = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", closeRequest.getSessionUuid());
      if (Objects.isNull(sessionContext)) {
        alerter.l7info("services.flr.no.context", closeRequest.getSessionUuid());
        return;
      }
      runCloseRequest(sessionContext, closeRequest);
    } catch (Throwable t) {
      throw new ItemRecoveryServiceException(t);
    }
  }

  /**
   * Async requests run under the request's account, or a freshly created one when it has none, and
   * report the outcome only through success() or failure(); sync requests let exceptions reach
   * run, which wraps them.
   */
  private void runCloseRequest(final T sessionContext, final AbstractCloseRequest request) {
    if (request.isAsync()) {
      BasicAccountInfo basicAccountInfo = request.getAccountInfo() == null
              ? BasicAccountInfo.create()
              : request.getAccountInfo();
      taskExecutorService.queue(Lang.get("services.flr.close.task"), basicAccountInfo, factory -> {
        try {
          doClose(sessionContext, request);
          request.success();
        } catch (final Throwable t) {
          request.failure(t);
        }
      });
    } else {
      doClose(sessionContext, request);
    }
  }

  /**
   * The entry is reclaimed only when doCloseSession reports a final close; a pending close leaves
   * it stored so the session stays reachable by its UUID.
   */
  private void doClose(T sessionContext, AbstractCloseRequest request) {
    final String sessionUuid = sessionContext.getUuid();
    boolean isFinal = doCloseSession(sessionContext, request.isForce());
    if (isFinal) {
      ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
    }
  }

  /**
   * Returns false only in the pending branch; any other path returns true, even when the close
   * service throws.
   */
  private boolean doCloseSession(final T sessionContext, boolean isForce) {
    alerter.l7info("services.flr.before.close", sessionContext.getUuid(), isForce);
    // The state is read under the lock before being overwritten, so a second close of the same
    // context sees CLOSED and skips the close service.
    final AbstractSessionContext.RECOVERY_SESSION_STATE originalState;
    synchronized (sessionContext.getLOCK()) {
      originalState = sessionContext.getState();
      if (!isForce && sessionContext.isProlongableOperationInProgress()) {
        sessionContext.setClosePending(true);
        alerter.l7info("services.flr.close.pending", sessionContext.getUuid());
        return false;
      }

      for (ItemRecoveryOperation op : sessionContext.getOperations().values()) {
        Request request = op.getRequest();
        // Operations that already failed or succeeded, or that have no request, are not flagged;
        // they are dropped by the clear below along with the flagged ones.
        if (!op.isFailed() && !op.isSucceeded() && request != null) {
          request.setStop(true);
          alerter.l7info("services.flr.close.flag.set", sessionContext.getUuid(), op.getId(), request.getClass().getSimpleName());
        }
      }
      sessionContext.getOperations().clear();

      sessionContext.getListResultCache().clear();

      sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
    }

    // Runs outside the lock; a failure here is logged and swallowed, so the closed event still
    // fires and the entry is still reclaimed.
    try {
      if (!AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(originalState)) {
        sessionCloseService.closeSession(sessionContext);
      }
      alerter.l7info("services.flr.close.done", sessionContext.getUuid());
    } catch (final Throwable t) {
      alerter.error(t);
      alerter.l7warn("services.flr.exception", sessionContext.getUuid(), Utils.getDescription(t));
    }
    // Sent for every non-pending close, including repeated closes of a context that was already
    // CLOSED.
    alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionClosedEvent(sessionContext.getUserSessionId(), sessionContext.getUuid()));
    return true;
  }

}
