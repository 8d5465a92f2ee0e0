/*
 * Tracks socket connections from remote tenants and routes the JSON calls they send to the
 * integration registered for each call's action. A connection enters through addNewHandler into an
 * unauthenticated list, and associateHandlerWithTenant later moves it into a per-tenant map,
 * ending any older connection of that tenant. Each collection is guarded by synchronizing on
 * itself. Termination happens outside the lock wherever the handler has already been removed. The
 * class also raises and clears tenant connection alarms, running those calls as the master system.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspProxyModule extends ProxyModule<SendingRequestToRemoteTenantHandler> {

  /**
   * Receives connection-level warnings, errors and alarms; the separate socket-request alerter
   * below only logs incoming message sizes.
   */
  @Autowired
  @Qualifier("AlerterMSPConnection")
  private final Alerter alerter;

  @Autowired
  @Qualifier("AlerterSocketRequest")
  private final Alerter alerterSocketRequest;

  /**
   * Upper bound checked in addNewHandler; the check uses '>', so the list may reach 21 entries
   * before further handlers are refused.
   */
  private static final int MAX_CONNECTIONS_WITHOUT_AUTHENTICATION = 20;
  /**
   * Age after which an unauthenticated handler is terminated the next time addNewHandler runs.
   */
  private static final int MAX_DURATION_IN_NEW_STATE_SECONDS = 20;

  private final IntegrationLocatorService integrationLocatorService;
  private final MultitenancyInfoService multitenancyInfoService;
  private final MultitenancyService multitenancyService;
  private final GenericResolver gr;

  /**
   * Handlers not yet tied to a tenant, searched linearly by connection identifier; guarded by its
   * own monitor.
   */
  private final List<RemoteTenantHandler> newConnections = new ArrayList<>();
  /**
   * Authenticated handlers keyed by tenant uuid, so each tenant has at most one; guarded by its
   * own monitor.
   */
  private final Map<String, RemoteTenantHandler> connections = new HashMap<>();

  @PostInitialize
  public void initialize() {
    // The sending thread is set up only in multitenancy mode; otherwise this module starts no
    // thread here.
    if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
      setupThread("services.msp.thread.sending.request");
    }
  }

  @Override
  public void warn(String key, Object... arguments) {
    alerter.l7warn(key, arguments);
  }

  public void error(String key, Object... arguments) {
    alerter.l7error(key, arguments);
  }

  @Override
  public void info(String key, Object... arguments) {
    alerter.l7info(key, arguments);
  }

  @Override
  public void errorException(Throwable t) {
    alerter.error(t);
  }

  public void handleHandshakeError(String host, Throwable t) {
  }

  protected void logIncomingMessage(String connectionIdentifier, String action, int bytesLength) {
    // The action is appended after the localized text rather than passed as a message argument.
    alerterSocketRequest.info(Lang.get("services.msp.incoming.message", bytesLength, connectionIdentifier) + action);
  }

  /**
   * Handles only the first part of the message, which must be an IncomingObject. Any failure,
   * including an unknown action or a missing integration that makes the lookup return null, is
   * caught below and logged, so nothing reaches the caller.
   */
  protected void processIncomingMessage(ProcessIncomingMessageRequest incomingMessage) {
    try {
      List<IncomingPart> parts = incomingMessage.getParts();
      IncomingObject incomingPart = (IncomingObject) parts.get(0);
      switch (incomingPart.getBlockType()) {
        case JSON:
          // The JSON payload may arrive split into blocks, which are joined before decoding.
          byte[] jsonBytes = MessagePartBlockUtils.fromBlocks(incomingPart.getData());
          RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(new String(jsonBytes), RemoteCall.class);
          String actionString = remoteCall.getAction();
          // The action string is converted to the integration TYPE enum, and that value selects
          // the integration that performs the call.
          ReceiveRequestFromRemoteTenantIntegration service = integrationLocatorService
              .getIntegrations(ReceiveRequestFromRemoteTenantIntegration.class)
              .get(
                  DtoHelperService.convertTo(ReceiveRequestFromRemoteTenantIntegration.TYPE.class, actionString)
              );
          // Records which tenant sent the call and over which host and connection, so the
          // integration can relate the request to its source.
          RequestInfo requestInfo = new RequestInfo(
              remoteCall.getTenantUuid(), incomingMessage.getSourceHost(), incomingMessage.getConnectionIdentifier()
          );
          service.doProcess(requestInfo, remoteCall.getParameters());
          break;
        case FILE_INFO:
        case FILE_DATA:
          throw new FeatureNotSupportedException("file parts are not supported");
        default:
          throw new FeatureNotSupportedException("unsupported part type: " + incomingPart.getBlockType());
      }
    } catch (Throwable e) {
      alerter.error(e);
    }
  }

  /**
   * Returns null when the tenant has no authenticated connection.
   */
  public ObjectOutputStream getOut(String tenantUuid) {
    synchronized (connections) {
      RemoteTenantHandler conn = connections.get(tenantUuid);
      return conn != null ? conn.getOut() : null;
    }
  }

  /**
   * Sweeps stale unauthenticated handlers, then enforces the limit, then registers the new one. If
   * the limit check throws, the stale handlers collected in this call are not terminated.
   */
  public void addNewHandler(RemoteTenantHandler remoteTenantHandler) throws MspServiceException {
    List<RemoteTenantHandler> toBeTerminated = null;
    synchronized (newConnections) {
      // collect connections that stayed unauthenticated for too long
      if (!newConnections.isEmpty()) {
        // Cutoff rather than the current time: with a 20-second limit, a handler created 25
        // seconds ago is before the cutoff and is collected, while one created 5 seconds ago is
        // not.
        DateTime now = DateTime.now().minusSeconds(MAX_DURATION_IN_NEW_STATE_SECONDS);
        for (RemoteTenantHandler ch : newConnections) {
          if (ch.getCreated().isBefore(now)) {
            if (toBeTerminated == null) {
              toBeTerminated = new ArrayList<>();
            }
            toBeTerminated.add(ch);
          }
        }
      }
      // Stale handlers still count here, because they are removed only after the lock is released.
      if (newConnections.size() > MAX_CONNECTIONS_WITHOUT_AUTHENTICATION) {
        throw new MspServiceException(Lang.get("services.msp.thread.too.many.new.connections"));
      }
      newConnections.add(remoteTenantHandler);
    }
    if (toBeTerminated != null) {
      // Each stale handler is looked up and removed again by identifier. One already taken by a
      // concurrent association is not found and is left running.
      toBeTerminated.forEach(ch -> terminateNewHandler(ch.getConnectionIdentifier()));
    }
  }

  /**
   * Must follow addNewHandler for the same connection identifier; throws if the handler is no
   * longer in the new list, for example after the stale sweep removed it.
   */
  public void associateHandlerWithTenant(String connectionIdentifier, String tenantUuid) throws MspServiceException {
    RemoteTenantHandler remoteTenantHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);
    if (remoteTenantHandler == null) {
      throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
    }
    synchronized (connections) {
      RemoteTenantHandler actual = connections.get(tenantUuid);
      if (actual != null) {
        alerter.l7info(
            "services.msp.thread.already.has.connection",
            tenantUuid, actual.getPeerHost(), actual.getConnectionIdentifier(), actual.getName(), actual.getCreated());
        // Runs while this thread holds the connections lock, which is reentrant. The old handler
        // is removed and terminated before the new one takes its place.
        terminateHandler(tenantUuid);
      }
      remoteTenantHandler.setTenantUuid(tenantUuid);
      connections.put(tenantUuid, remoteTenantHandler);
    }
    // Clears the tenant's alarms after the map update and outside the lock, as the master system;
    // failures are not propagated.
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        multitenancyService.clearAlarmsForTenant(tenantUuid);
        return null;
      }
    }.runAsMasterSystemNoException();
  }

  /**
   * Does nothing when the identifier is unknown or was already removed.
   */
  public void terminateNewHandler(String connectionIdentifier) {
    RemoteTenantHandler remoteTenantHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);
    if (remoteTenantHandler != null) {
      remoteTenantHandler.terminateConnection();
    }
  }

  /**
   * Removes under the lock but terminates outside it, so a slow shutdown does not block other
   * lookups.
   */
  public void terminateHandler(String tenantUuid) {
    RemoteTenantHandler conn;
    synchronized (connections) {
      conn = connections.remove(tenantUuid);
    }
    if (conn != null) {
      conn.terminateConnection();
    }
  }

  /**
   * Removes and terminates the handler only while it is still its tenant's connection, so a
   * handler that a newer connection of the tenant replaced leaves that connection alone. Tells
   * whether it was removed.
   */
  public boolean terminateHandler(RemoteTenantHandler handler) {
    synchronized (connections) {
      // The two-argument remove succeeds only while the map still holds this same handler for its
      // tenant.
      if (!connections.remove(handler.getTenantUuid(), handler)) {
        return false;
      }
    }
    handler.terminateConnection();
    return true;
  }

  /**
   * Returns null if no handler matches; the first match is removed so it cannot be associated or
   * terminated twice.
   */
  private RemoteTenantHandler getAndRemoveHandlerFromNewList(String connectionIdentifier) {
    RemoteTenantHandler foundHandler = null;
    synchronized (newConnections) {
      Iterator<RemoteTenantHandler> iterator = newConnections.iterator();
      while (iterator.hasNext()) {
        RemoteTenantHandler handler = iterator.next();
        // Calls equals on the argument, so a null identifier throws here.
        if (connectionIdentifier.equals(handler.getConnectionIdentifier())) {
          foundHandler = handler;
          iterator.remove();
          break;
        }
      }
    }
    return foundHandler;
  }

  public boolean isConnected(String tenantUuid) {
    synchronized (connections) {
      return connections.containsKey(tenantUuid);
    }
  }

  /**
   * Errors are logged at two levels: inside the closure for lookup and alarm failures, and around
   * it for anything the closure mechanism itself throws.
   */
  public void alarmReconnectionFail(final String tenantUuid) {
    try {
      new RunAsClosure() {
        @Override
        public <T> T execute() {
          try {
            final Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            // An unknown tenant produces no alarm.
            if (tenant == null) {
              return null;
            }
            boolean hasConnectionBefore = tenant.getRemoteTenantInfo().getLastUsedAddress() != null;
            // An existing undismissed alarm is kept and not raised again. A new alarm is
            // raised only for a tenant that has a last used address, meaning it has connected
            // before.
            if (hasConnectionBefore && !alerter.existNotDismissed(RemoteTenantReconnectionFail.class)) {
              alerter.alarmWarning(
                  EventConstants.SOURCE.MT,
                  new RemoteTenantReconnectionFail(tenant.getId(), tenant.getName())
              );
            }
          } catch (Throwable t) {
            alerter.error(t);
          }
          return null;
        }
      }.runAsMasterSystemNoException();
    } catch (Throwable e) {
      alerter.error(e);
    }
  }

  /**
   * Unlike the reconnection alarm, this one is raised each time it is called; it returns silently
   * for an unknown tenant.
   */
  public void alarmConnectionDisconnectedByST(String tenantUuid) {
    TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
    if (tenantInfo == null) {
      return;
    }
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        alerter.alarmWarning(
            EventConstants.SOURCE.MT,
            new RemoteTenantDisconnectedEvent(
                tenantInfo.getTenantId(),
                tenantInfo.getName()
            )
        );
        return null;
      }
    }.runAsMasterSystemNoException();
  }

  public Set<String> getAllConnectedTenantUuids() {
    synchronized (connections) {
      // Returns a copy taken under the lock, so callers can iterate without holding it while
      // connections change.
      return new HashSet<>(connections.keySet());
    }
  }

  /**
   * The qualifiers pick which of the two alerters goes into each parameter; their order matters.
   */
  public MspProxyModule(
      @Qualifier("AlerterMSPConnection") Alerter alerter,
      @Qualifier("AlerterSocketRequest") Alerter alerterSocketRequest,
      IntegrationLocatorService integrationLocatorService,
      MultitenancyInfoService multitenancyInfoService,
      MultitenancyService multitenancyService,
      GenericResolver genericResolver) {
    this.alerter = alerter;
    this.alerterSocketRequest = alerterSocketRequest;
    this.integrationLocatorService = integrationLocatorService;
    this.multitenancyInfoService = multitenancyInfoService;
    this.multitenancyService = multitenancyService;
    this.gr = genericResolver;
  }
}
