package com.company.product.services.msp.msp.handler;

import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Socket handler for one remote tenant. tenantUuid stays null until setTenantUuid is called, and
 * the callbacks below pass it on as it is.
 */
public class RemoteTenantHandler extends ReceivingDataFromSocketHandler {
    private String tenantUuid;

    public RemoteTenantHandler(String threadName, SSLSocket clientSocket, ProxyModule proxyModule) {
        super(threadName, clientSocket, proxyModule);
    }

    @Override
    protected void sendAuthenticationDataIfNeeded() throws Exception {
        //no authentication data is sent to the remote tenant
    }

    /**
     * On an exception the handler is terminated first and the disconnect alarm is raised after,
     * both only while this handler is still the tenant's connection; a replaced one does neither.
     */
    @Override
    protected void processException(Throwable throwable) {
        if (((MspProxyModule) getProxyModule()).terminateHandler(this)) {
            ((MspProxyModule) getProxyModule()).alarmConnectionDisconnectedByST(tenantUuid);
        }
    }

    @Override
    protected void logDuration(long time) {
        // Uses the peer host as the identifier while tenantUuid is not yet set.
        getProxyModule().info("services.msp.disconnect.to.st", tenantUuid == null ? getPeerHost() : tenantUuid, getPeerHost(), getName(), time);
    }

    @Override
    public boolean isConnected() {
        SSLSocket clientSocket = getClientSocket();
        // Socket.isConnected stays true after close, so the closed check is also needed.
        return clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed();
    }

    /**
     * Terminates the tenant's connection by tenantUuid and raises the reconnection-failure alarm.
     */
    @Override
    protected void processRetryConnection(Throwable e) {
        ((MspProxyModule) getProxyModule()).terminateHandler(tenantUuid);
        ((MspProxyModule) getProxyModule()).alarmReconnectionFail(tenantUuid);
    }

    @Override
    protected void logConnectionInfo(SSLSocket clientSocket, String targetSocket) {
        if (clientSocket != null) {
            // getSession starts the TLS handshake if one has not happened yet.
            SSLSession session = clientSocket.getSession();
            getProxyModule().info("services.msp.remote.tenant.connect.info", session.getProtocol(), session.getCipherSuite(), targetSocket, String.valueOf(clientSocket));
        }
    }

    @Override
    protected void logThreadInfo(String threadName, String remoteSocketInfo) {
        getProxyModule().info("services.msp.thread.info", threadName, remoteSocketInfo);
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public void setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
    }
}
