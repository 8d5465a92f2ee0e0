/*
 * Common entry point for handlers of remote tenant requests; TYPE names the two request kinds,
 * ping and login.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;

public interface ReceiveRequestFromRemoteTenantIntegration {

    void doProcess(RequestInfo info, Object parameter);

    enum TYPE {
        PING,
        LOGIN
    }
}
