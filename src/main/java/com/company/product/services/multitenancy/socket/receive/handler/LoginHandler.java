/*
 * Handles a login request that arrives over a remote tenant socket. The raw parameter is converted
 * to a LoginRequest, MultitenancyService checks the credentials under the master system identity,
 * and the outcome is logged. On success, the tenant's last used address is updated and the
 * connection is bound to the authenticated tenant. On failure, on a null request, or on any thrown
 * error, terminateConnection is called instead. Every path through doProcess ends in one of these
 * two calls.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckRemoteTenantAuthorizationResponse;
import com.company.product.services.multitenancy.core.call.ConnectToRemoteTenantRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.utils.SocketUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoginHandler implements ReceiveRequestFromRemoteTenantIntegration {

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;


    @Override
    public void doProcess(RequestInfo info, Object parameter) {
        try {
            // Object is of type LinkedTreeMap so we need to attach it to the correct class
            String paramStr = SocketUtils.getSharedGsonInstance().toJson(parameter);
            // Serialising to JSON and parsing it back maps the generic map onto LoginRequest's
            // fields; a null parameter serialises to "null" and parses back as null.
            LoginRequest request = SocketUtils.getSharedGsonInstance().fromJson(paramStr, LoginRequest.class);
            // success stays false unless the check passes, so a null request falls through to
            // terminateConnection.
            boolean success = false;
            String resultingTenantUuid = null;
            if (request != null) {
                alerter.l7info("services.msp.handler.login.request", info.getSourceHost(),
                        info.getTenantUuid(), request.getUsername(), request.getProductVersion(),
                        request.getClientType());
                // The tenant UUID and the source host come from the connection info, while the
                // stUuid and the credentials come from the request body.
                ConnectToRemoteTenantRequest checkRequest = new ConnectToRemoteTenantRequest()
                        .setStUuid(request.getStUuid())
                        .setTenantUuid(info.getTenantUuid())
                        .setUsername(request.getUsername())
                        .setPassword(request.getPassword())
                        .setSourceHost(info.getSourceHost());
                // The check runs under the master system identity; a null response would throw at
                // isOK and reach the catch below.
                CheckRemoteTenantAuthorizationResponse checkResponse = (CheckRemoteTenantAuthorizationResponse) new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) multitenancyService.checkUserAuthentication(checkRequest);
                    }
                }.runAsMasterSystem();
                if (checkResponse.isOK()) {
                    alerter.l7info("services.msp.handler.login.success", info.getSourceHost(),
                            checkResponse.getTenantUuid(), checkResponse.getTenantId(), request.getUsername());
                    success = true;
                    // The tenant bound to the connection is taken from the check result, not from
                    // RequestInfo.
                    resultingTenantUuid = checkResponse.getTenantUuid();
                } else {
                    alerter.l7warn("services.msp.handler.login.failure", info.getSourceHost(),
                            checkResponse.getTenantUuid(), checkResponse.getTenantId(), request.getUsername(),
                            checkResponse.getResult(), checkResponse.getReason());
                }
            }
            if (success) {
                allowConnection(info.getConnectionIdentifier(), info.getSourceHost(), resultingTenantUuid);
            } else {
                terminateConnection(info.getConnectionIdentifier());
            }
        } catch (Throwable t) {
            alerter.error(t);
            terminateConnection(info.getConnectionIdentifier());
        }
    }

    /**
     * The address update runs before the association, so the last used address is recorded even if
     * binding the connection to the tenant fails afterwards.
     */
    private void allowConnection(String connectionIdentifier, String host, String tenantUuid) throws MspServiceException {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                multitenancyService.updateLastUsedAddress(tenantUuid, host);
            }
        }.runAsMasterSystemNoException();
        remoteTenantConnectionInfoService.associateConnectionWithTenant(connectionIdentifier, tenantUuid);
    }

    private void terminateConnection(String connectionIdentifier) {
        remoteTenantConnectionInfoService.terminateConnection(connectionIdentifier);
    }
}
