/*
 * Runs the process-wide TLS server for remote tenant connections, tracking its life cycle in a
 * static state. initializeListening opens the server socket on the configured port, using the
 * keystore from createSslContext, and starts a daemon thread that accepts connections. Each
 * accepted socket gets a RemoteTenantHandler that is registered with MspProxyModule before it
 * starts. shutdownMSPServer closes the socket, which ends that thread's loop, and resets the
 * static fields. The remaining instance methods pass connection and tenant operations on to
 * MspProxyModule.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.PlatformConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.event.MspStopListeningConnectionEvent;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.io.FileInputStream;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The MSP side of remote tenant connections: a TLS server socket on the MSP console port that
 * hands every accepted connection to {@link MspProxyModule}, where it stays new until the remote
 * tenant logs in. One server runs per process, so its state is static.
 */
@Service
public class RemoteTenantConnectionInfoService {

    public enum MSP_SOCKET_STATE {
        STOPPED,
        START_IN_PROGRESS,
        LISTENING,
        STOP_IN_PROGRESS
    }

    /**
     * Serializes starting and stopping the server. The state and port are volatile, so the static
     * queries read them without the lock.
     */
    private static final Object LOCK = new Object();
    private static volatile MSP_SOCKET_STATE state = MSP_SOCKET_STATE.STOPPED;
    private static SSLServerSocket serverSocket;
    private static Thread acceptThread;
    /**
     * -1 whenever no server is listening.
     */
    private static volatile int listeningPort = -1;

    @Autowired
    private MspProxyModule mspProxyModule;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    public static boolean isMSPListening() {
        return state == MSP_SOCKET_STATE.LISTENING;
    }

    /**
     * Whether the server listens on the given port.
     */
    public static boolean isRunningWith(Integer port) {
        // The null check prevents unboxing a null Integer. When nothing listens the state test
        // already fails, so -1 is never matched against a real port.
        return state == MSP_SOCKET_STATE.LISTENING && port != null && port == listeningPort;
    }

    /**
     * A server that is not starting or stopping can be restarted for another port.
     */
    public static boolean isMSPSocketReadyForRestart(int newPort) {
        // While stopped the port is -1, so any real port counts as ready. A listening server asked
        // for its current port, say 6702 again, is not.
        return state != MSP_SOCKET_STATE.START_IN_PROGRESS && state != MSP_SOCKET_STATE.STOP_IN_PROGRESS && newPort != listeningPort;
    }

    public static void updateMSPState(MSP_SOCKET_STATE newState, Alerter alerter) {
        // The state is assigned first and only then logged.
        state = newState;
        alerter.l7info("services.msp.socket.state", newState);
    }

    /**
     * Closes the server socket; the accepting thread ends with it.
     */
    public static void shutdownMSPServer(Alerter alerter) {
        synchronized (LOCK) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Throwable t) {
                alerter.error(t);
            } finally {
                // These resets run even when closing fails, so the service always ends in STOPPED
                // with no server recorded.
                serverSocket = null;
                acceptThread = null;
                listeningPort = -1;
                updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
            }
        }
    }

    /**
     * Starts listening on the configured port; a server already running is restarted when the
     * certificate changed, and kept otherwise.
     */
    public void initializeListening(boolean certificateChanged) throws MspServiceException {
        synchronized (LOCK) {
            // A closed socket left in the field counts as no server, so a fresh one is opened.
            if (serverSocket != null && !serverSocket.isClosed()) {
                if (!certificateChanged) {
                    return;
                }
                // The lock is re-entrant, so this nested shutdown runs under the same lock. It
                // leaves the state STOPPED before it moves to START_IN_PROGRESS.
                shutdownMSPServer(alerter);
            }
            updateMSPState(MSP_SOCKET_STATE.START_IN_PROGRESS, alerter);
            int port = settingsService.getIntegerValue(SettingsConstants.SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702);
            try {
                serverSocket = (SSLServerSocket) createSslContext().getServerSocketFactory().createServerSocket(port);
            } catch (Throwable t) {
                // If the socket cannot be created, the state returns to STOPPED before the failure
                // is raised. The static fields keep their earlier values.
                updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
                throw new MspServiceException(t);
            }
            // The thread keeps its own reference to this socket, so after a restart the old thread
            // still watches the old, closed socket and ends, rather than picking up the new one.
            final SSLServerSocket listening = serverSocket;
            listeningPort = port;
            final long started = System.currentTimeMillis();
            acceptThread = new Thread(() -> accept(listening, port, started), Lang.get("services.msp.thread.listening"));
            // As a daemon, the accepting thread does not keep the JVM running.
            acceptThread.setDaemon(true);
            acceptThread.start();
            updateMSPState(MSP_SOCKET_STATE.LISTENING, alerter);
            alerter.eventInfo(EventConstants.SOURCE.MSP, new MspStartListeningConnectionEvent(port));
        }
    }

    private void accept(SSLServerSocket listening, int port, long started) {
        // The loop runs until this socket is closed. The stop event then reports the port and how
        // long the server listened, in milliseconds.
        while (!listening.isClosed()) {
            try {
                SSLSocket socket = (SSLSocket) listening.accept();
                RemoteTenantHandler handler = new RemoteTenantHandler("RemoteTenant-" + UUID.randomUUID(), socket, mspProxyModule);
                try {
                    // The handler is registered before it starts. If registration is refused, the
                    // socket is closed so that no unregistered connection stays open.
                    mspProxyModule.addNewHandler(handler);
                    handler.start();
                } catch (MspServiceException e) {
                    alerter.error(e);
                    socket.close();
                }
            } catch (SocketException e) {
                // the server socket was closed
            } catch (Throwable t) {
                // Any other failure on one connection is reported, and the loop goes on accepting.
                alerter.error(t);
            }
        }
        alerter.eventInfo(EventConstants.SOURCE.MSP, new MspStopListeningConnectionEvent(port, System.currentTimeMillis() - started));
    }

    private SSLContext createSslContext() throws Exception {
        // One password unlocks both the keystore and its keys.
        String password = settingsService.getStringValue("system.msp.keystore.password", "changeit");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // The keystore is read from the first entry of PlatformConstants.CERT_KEYSTORE, and
        // try-with-resources closes the file even if loading fails.
        try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
            keyStore.load(file, password.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Only key managers are given, so the context presents the server certificate and keeps
        // the default trust managers and random source.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    public boolean isConnected(String tenantUuid) {
        return mspProxyModule.isConnected(tenantUuid);
    }

    public Collection<String> getConnectedTenantUuids() {
        return mspProxyModule.getAllConnectedTenantUuids();
    }

    public void associateConnectionWithTenant(String connectionIdentifier, String tenantUuid) throws MspServiceException {
        mspProxyModule.associateHandlerWithTenant(connectionIdentifier, tenantUuid);
    }

    public void terminateConnection(String connectionIdentifier) {
        mspProxyModule.terminateNewHandler(connectionIdentifier);
    }

    /**
     * Closes the tenant's connection. The flag tells whether the remote tenant must connect anew
     * with a changed certificate; the connection is closed either way.
     */
    public void disconnectRemoteTenant(String tenantUuid, boolean certificateChanged) {
        // The flag only reaches the log line; it does not change how the connection is closed.
        mspProxyModule.terminateHandler(tenantUuid);
        alerter.l7info("services.msp.remote.tenant.disconnected", tenantUuid, certificateChanged);
    }

    /**
     * Closes every connection still open.
     */
    public void forceShutdownAllConnectionIfAny() {
        // Each tenant from the connected list is closed through MspProxyModule, one by one.
        for (String tenantUuid : getConnectedTenantUuids()) {
            mspProxyModule.terminateHandler(tenantUuid);
        }
    }
}
