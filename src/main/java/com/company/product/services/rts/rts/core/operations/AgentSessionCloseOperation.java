/*
 * Closes agent recovery sessions, taking the AgentSessionContext either directly from the request
 * or by looking up the session UUID in the ephemeral store, and runs the close inline or as a
 * queued task. Unless forced, a session whose recovery is in progress is skipped. Otherwise, under
 * the context lock, the virtual mount session is closed and then the agent session, and the
 * session's locks are released whether or not those calls succeed. Only a successful close emits
 * the closed event and reclaims the store entry.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentSessionCloseOperation extends AbstractItemRecoveryOperation {

  @Autowired
  private AgentSessionService agentSessionService;
  @Autowired
  private VirtualMountSessionService virtualMountSessionService;
  @Autowired
  protected LockService lockService;

  /**
   * Raw request types are used, so the explicit context is cast here; a context of another type
   * fails with a ClassCastException that is wrapped like any other error.
   */
  public void run(CloseContextRequest request) throws RtsItemRecoveryServiceException {
    try {
      runCloseRequest((AgentSessionContext) request.getExplicitContext(), request);
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public void run(CloseRequest request) throws RtsItemRecoveryServiceException {
    try {
      // An absent context is logged and the call returns normally, so closing an unknown session
      // does nothing.
      AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
      if (context == null) {
        alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
        return;
      }
      runCloseRequest(context, request);
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  /**
   * Async requests run under the request's account, or a newly created one, and report only
   * through success() or failure(); sync errors reach run and are wrapped.
   */
  private void runCloseRequest(final AgentSessionContext context, final AbstractCloseRequest request) {
    if (request.isAsync()) {
      BasicAccountInfo basicAccountInfo = request.getAccountInfo() == null
          ? BasicAccountInfo.create()
          : request.getAccountInfo();
      taskExecutorService.queue(Lang.get("services.rts.close.task"), basicAccountInfo, factory -> {
        try {
          doClose(context, request);
          request.success();
        } catch (final Throwable t) {
          request.failure(t);
        }
      });
    } else {
      doClose(context, request);
    }
  }

  /**
   * A skipped or failed close returns false, so the entry stays in the store and the session can
   * be closed again later.
   */
  private void doClose(AgentSessionContext context, AbstractCloseRequest request) {
    final String sessionUuid = context.getUuid();
    boolean isFinal = doCloseSession(context, request.isForce());
    if (isFinal) {
      ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
    }
  }

  /**
   * Returns false both when skipping and when closing fails; the skip path returns before the try
   * block, so its locks are not released.
   */
  private boolean doCloseSession(AgentSessionContext context, boolean force) {
    if (!force && context.isRecoveryInProgress()) {
      alerter.l7info("services.rts.closing.session.skip", context.getUuid(),
          context.getVirtualMountSessionContext() == null ? null : context.getVirtualMountSessionContext().getUuid());
      return false;
    }

    alerter.l7info("services.rts.closing.session", context.getUuid(),
        context.getVirtualMountSessionContext() == null ? null : context.getVirtualMountSessionContext().getUuid());
    try {
      // If closing the virtual mount session throws, the agent session close is not attempted, the
      // error is logged, and false is returned.
      synchronized (context.getLOCK()) {
        this.virtualMountSessionService.closeVirtualMountSession(context);
        this.agentSessionService.closeAgentSession(context);
      }
    } catch (final Throwable t) {
      alerter.error(t);
      return false;
    } finally {
      // Runs after the lock is released, on success and on failure alike.
      unlockResources(context);
    }

    alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
    return true;
  }

  /**
   * Unlock errors are logged and not rethrown, so they never change the result of doCloseSession.
   * The lock list is cleared only after every unlock returns; if one throws, the locks after it
   * stay locked and the list stays set.
   */
  private void unlockResources(AgentSessionContext ctx) {
    // Release the session's locks
    try {
      cleanupLocks(ctx.getLocks());
      ctx.setLocks(null);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Null entries are skipped; the rest are unlocked in order.
   */
  private void cleanupLocks(LockContainer... locks) {
    for (LockContainer lock : locks) {
      if (lock != null) {
        lockService.unlock(lock);
      }
    }
  }
}
