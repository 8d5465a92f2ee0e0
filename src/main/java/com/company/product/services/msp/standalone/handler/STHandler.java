/*
 * Adapts the generic socket receiving handler to the standalone side's connection with the MSP.
 * The connection identifier serves as the user session id, and authentication and disconnect
 * alarms go to the StandaloneProxyModule. Connection, thread and disconnect details are logged
 * under localized message keys.
 */
package com.company.product.services.msp.standalone.handler;

import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class STHandler extends ReceivingDataFromSocketHandler {
	private String mspHost;

	public STHandler(String handlerThreadName, SSLSocket clientSocket, ProxyModule proxyModule, String mspHost) {
		super(handlerThreadName, clientSocket, proxyModule);
		this.mspHost = mspHost;
	}

	@Override
	public String getUserSessionId() {
		return getConnectionIdentifier();
	}

	@Override
	protected void sendAuthenticationDataIfNeeded() throws Exception {
		getMSPService().sendAuthenticationData();
	}

	@Override
	protected void processException(Throwable t) {
		// Any processing error is reported as a disconnect by the MSP host given at construction;
		// the throwable itself is not logged here.
		getMSPService().alarmConnectionDisconnectedByMSP(mspHost);
	}

	@Override
	protected void logDuration(long duration) {
		getProxyModule().info("services.st.disconnect.from.msp", getName(), duration);
	}

	@Override
	public boolean isConnected() {
		SSLSocket clientSocket = getClientSocket();
		// Counts as connected only when a socket exists, has connected and is not closed.
		return clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed();
	}

	@Override
	protected void processRetryConnection(Throwable throwable) {
		getMSPService().info(throwable.toString());
	}

	@Override
	protected void logConnectionInfo(SSLSocket socket, String connectionIdentifier) {
		if (socket != null) {
			SSLSession session = socket.getSession();
			getProxyModule().info("services.st.connect.info", session.getProtocol(), session.getCipherSuite(), connectionIdentifier,
					String.valueOf(socket));
		}
	}

	@Override
	protected void logThreadInfo(String connectionIdentifier, String name) {
		getProxyModule().info("services.st.thread.info", connectionIdentifier, name);
	}

	private StandaloneProxyModule getMSPService() {
		// Assumes the module passed to the constructor is a StandaloneProxyModule; any other
		// ProxyModule throws ClassCastException on first use.
		return (StandaloneProxyModule) getProxyModule();
	}

}
