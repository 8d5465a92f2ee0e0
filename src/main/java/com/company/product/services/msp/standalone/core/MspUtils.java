/*
 * Static helpers for talking to the remote MSP side. They build an ExtDirectAdaptorBuilder for a
 * host and port with the given timeouts, obtain a MultitenancyManagement client from it, and ask
 * the remote side to check a tenant's credentials. getAndUpdatePortConnectIfAny runs that check
 * for the stored MSPInfo inside a RunAsClosure run as master. When the remote side reports a
 * different listening port, it stores that port through MspService.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;

/**
 * Utility class for common methods.
 *
 */
public class MspUtils {
    public static final int SHORT_CONNECT_TIMEOUT = 5000;
    public static final int CONNECT_TIMEOUT = 5000;
    public static final int SHORT_READ_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 120000;

    /**
     * Any failure while constructing the builder is wrapped in MspServiceException; apart from
     * host, port and timeouts, the constructor arguments are fixed.
     */
    public static ExtDirectAdaptorBuilder getAdaptorBuilder(String remoteHost, int remotePort, int connectTimeout, int readTimeout)
            throws MspServiceException {
        try {
            return new ExtDirectAdaptorBuilder(remoteHost, remotePort, "0", null, null, null, connectTimeout, readTimeout, null);
        } catch (Exception e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * A null record from getMSP fails inside checkRemoteAuthorization. That, or any remote or save
     * error, ends the attempt with the stored port left as it was.
     */
    public static void getAndUpdatePortConnectIfAny(MspService mspService) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    MSPInfo msp = mspService.getMSP();
                    CheckRemoteTenantAuthorizationResponseDto response = checkRemoteAuthorization(msp);
                    // A port of -1 (not reported) and equal ports skip both the save and the port-change warning.
                    if (response.isOK()&& response.getListeningPort() != -1 && response.getListeningPort() != msp.getListeningPort()) {
                        mspService.updatePortChanged(response.getListeningPort());
                    }
                    return null;
                }
            }.runAsMasterNoException();
        } catch (Throwable t) {
            // best effort: failures are ignored
        }
    }
    
    /**
     * Copies the stored connection details into a request, with the record's own UUID becoming the
     * tenant UUID. The remote call uses the stored port, while the caller above compares the
     * result with the stored listening port.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MSPInfo mspInfo) throws Exception {
        MspConnectRequest mspConnectRequest = new MspConnectRequest().setHost(mspInfo.getHost()).setPort(mspInfo.getPort())
                .setUsername(mspInfo.getUsername()).setPassword(mspInfo.getPassword()).setTenantUuid(mspInfo.getUuid()).setStUuid(mspInfo.getStUuid());
        return checkRemoteAuthorization(mspConnectRequest);
    }

    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MspConnectRequest mspConnectRequest) throws Exception {
        // Pairs the short connect timeout with the long read timeout (5000 against 120000), so
        // connecting gives up much sooner than waiting for the authorization reply.
        ExtDirectAdaptorBuilder adaptorBuilder = getAdaptorBuilder(mspConnectRequest.getHost(), mspConnectRequest.getPort(),
                MspUtils.SHORT_CONNECT_TIMEOUT, MspUtils.READ_TIMEOUT);

        MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);

        return multitenancyManagement.checkRemoteAuthorization(new CheckRemoteTenantAuthorizationRequest().setUsername(mspConnectRequest.getUsername())
                .setPassword(mspConnectRequest.getPassword()).setTenantUuid(mspConnectRequest.getTenantUuid()).setStUuid(mspConnectRequest.getStUuid()));
    }
}
