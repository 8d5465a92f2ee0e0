/*
 * Accepts ping requests and ignores both the request info and the parameter, so connection and
 * tenant state stay unchanged.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;

import org.springframework.stereotype.Service;

@Service
public class PingHandler implements ReceiveRequestFromRemoteTenantIntegration {

    @Override
    public void doProcess(RequestInfo info, Object parameter) {
        // Nothing to process for a ping.
    }

}
