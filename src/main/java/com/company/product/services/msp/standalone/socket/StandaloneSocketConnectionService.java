/*
 * Keeps one TLS connection from this standalone node to the MSP and re-establishes it when it
 * drops. connectToMsp opens and handshakes an SSLSocket, then passes it to a new STHandler thread,
 * which becomes the shared connectThread. A watchdog thread calls checkConnectionState every ten
 * seconds; when the handler is no longer connected, that method starts a retry thread through
 * setupReconnect. Flags for manual shutdown, server restart and reconnect-in-progress are shared
 * between the watchdog, the retry thread and callers. A persisted setting records whether the node
 * was connected, so setupConnectionThread can resume after a restart.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.handler.STHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.Utils;

import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("squid:S2629") // first argument of l7 logging methods shall not contain arguments to be logged, no need to change them
public class StandaloneSocketConnectionService {

    @Autowired
    private StandaloneProxyModule standaloneProxyModule;

    @Autowired
    private MspService mspService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so one monitor is shared by every instance; the setters write the flags under it,
     * while the getters read them without it.
     */
    private static final Object LOCK = new Object();

    private boolean MSP_SERVER_SOCKET_RESTART = false;

    private Boolean CONNECTION_SHUTDOWN_MANUALLY = false;

    private Boolean TENANT_DISABLED = false;

    /**
     * Milliseconds to wait after each failed reconnect attempt before the next one.
     */
    private final int RECONNECT_DELAY = 10000;

    /**
     * Current connection handler; it is replaced on each successful connect and set to null when
     * the watchdog finds it disconnected.
     */
    private STHandler connectThread;

    /**
     * Only its nullness is read: non-null means a retry thread is running, and clearing it makes
     * that thread's loop end after its current attempt.
     */
    private Long reconnectStartTime = null;

    private Thread checkConnectThread;

    private boolean runningCheckConnectThread = false;

    /**
     * Static and volatile so other threads see the session of the latest connection; it is cleared
     * when a dropped connection is discarded.
     */
    private volatile static String userSessionId;

    public void setupConnectionThread() throws MspServiceException {
        // The persisted flag is read as master; a missing value counts as false.
        Boolean connectedBefore = (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() {
                Boolean result = settingsService.getBooleanValue("system.standalone.connect.msp.connected", false);
                return (T) result;
            }
        }.runAsMasterNoException();
        // reconnect only if we were connected before
        if(Boolean.TRUE.equals(connectedBefore)) {
            setupReconnect();
        }
    }

    public void setupCheckConnectThread() throws MspServiceException {
        try {
            runningCheckConnectThread = true;
            // The loop runs until shutdown clears the running flag; a Throwable from a check is
            // reported and the loop keeps going.
            checkConnectThread = new Thread(()->{
                while(runningCheckConnectThread) {
                    try {
                        checkConnectionState();
                        Thread.sleep(10000);
                    } catch (Throwable t1) {
                        alerter.error(t1);
                    }
                }
            });
            checkConnectThread.setName("Starting checking connection to MSP...");
            checkConnectThread.start();
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    /**
     * Clearing the reconnect state first lets any running retry loop stop after its current
     * attempt, because this call now connects directly.
     */
    public void addConnection(String mspHost, Integer mspListeningPort, Alerter alerter, SettingsService settingsService) throws Exception {
        resetReconnectState();
        connectToMsp(mspHost, mspListeningPort, alerter, settingsService);
    }

    /**
     * The finally block marks the shutdown as manual and persists false even when terminating
     * throws, so the watchdog will not reconnect afterwards.
     */
    public boolean disconnect(Alerter alerter, SettingsService settingsService) {
        try {
            connectThread.terminateConnection();
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        } finally {
            setConnectionShutdownManually(true);
            updateLastStateSetting(false, alerter, settingsService);
        }
    }

    public void updateLastStateSetting(Boolean connected, Alerter alerter, SettingsService settingsService) {
        // A null state is stored as false.
        final Boolean newValue = connected != null ? connected : false;
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                settingsService.setValue("system.standalone.connect.msp.connected", newValue.toString());
                alerter.l7info("services.st.setup.connect.to.msp.after.updating");
                return null;
            }
        }.runAsMasterNoException();
    }

    /**
     * Each early return leaves the connection alone: no handler yet, a manual disconnect, a retry
     * already running, or a live socket. When the restart flag is set, the check waits five
     * seconds and clears it, then continues with the other checks.
     */
    private void checkConnectionState() {
        if(connectThread == null) {
            return;
        }

        if(isConnectionShutdownManually()) {
            return;
        }

        if(isMSPServerSocketRestart()) {
            try{
                Thread.sleep(5000);
                setMSPServerSocketRestart(false);
            } catch (Throwable t) {
            }
        }

        if(isReconnecting()) {
            return;
        }

        if(connectThread != null && SocketUtils.isConnected(connectThread)) {
            return;
        }

        // The dead handler is closed and dropped before the reconnect, so getOut and
        // getUserSessionId stop using the broken socket.
        if(connectThread != null && !isConnectionShutdownManually()) {
            connectThread.closeSocketConnection();
            connectThread = null;
            userSessionId = null;
        }

        // fire restart
        setupReconnect();
    }

    /**
     * Reports false while the MSP server socket is restarting; otherwise the result can be null
     * when there is no live handler thread.
     */
    public Boolean isConnected() {
        if(isMSPServerSocketRestart()) {
            return false;
        }

        return isInternalConnected();
    }

    private Boolean isInternalConnected() {
        if (connectThread != null && connectThread.isAlive()) {
            return SocketUtils.isConnected(connectThread);
        }
        return null;
    }

    private boolean isConnectionShutdownManually() {
        return CONNECTION_SHUTDOWN_MANUALLY;
    }

    /**
     * The host is read once, but the port is read again on each attempt. After a ConnectException,
     * MspUtils may update the port, so the next attempt uses the new value. Trace: attempt 1
     * throws ConnectException, so the port lookup runs, the failure is logged, the thread sleeps
     * 10 s, the alarm is inserted and i becomes 2; attempt 2 connects, logs success and breaks;
     * then the reconnect state is cleared.
     */
    private void setupReconnect() {
        MSPInfo mspInfo = (MSPInfo) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) mspService.getMSP();
            }
        }.runAsMasterSystemNoException();
        // With no MSP configured, there is nothing to reconnect to and no retry thread is started.
        if (mspInfo == null) {
            return;
        }
        startReconnectState();
        final String mspHost = mspInfo.getHost();
        Thread retryThread = new Thread(() -> {
            int i = 1;
            Throwable lastError = null;
            while (isReconnecting()) {
                try {
                    Integer mspListeningPort = (Integer) new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            MSPInfo msp = mspService.getMSP();
                            return msp != null ? (T) msp.getListeningPort() : null;
                        }
                    }.runAsMasterSystemNoException();
                    // If the port is missing after a failed attempt, the loop ends through the
                    // break below without connecting.
                    if(lastError != null && null == mspListeningPort) {
                        // no port known after a failure: stop reconnecting
                    } else {
                        alerter.l7warn("services.st.reconnect", i, mspHost, mspListeningPort, 60000);

                        reConnect(mspHost, mspListeningPort, alerter, settingsService);

                        alerter.l7info("services.st.reconnect.ok", i, mspHost, mspListeningPort);
                    }
                    break;
                } catch (Throwable t) {
                    if(t instanceof ConnectException) {
                        MspUtils.getAndUpdatePortConnectIfAny(mspService);
                    }

                    lastError = t;
                    alerter.l7error("services.st.reconnect.failed", i, mspHost, t.toString());

                    // The alarm is inserted after the delay, so every failed attempt is followed
                    // by a 10 second wait and then a check for the alarm.
                    Utils.sleepPeacefully(RECONNECT_DELAY);

                    String reason = lastError != null ? lastError.toString() : null;

                    insertStateAlarm(MSPDisconnectedEvent.class, mspHost, reason);
                }
                i++;
            }

            // This runs on both success and stop, so a later watchdog check can start a new retry
            // thread.
            resetReconnectState();
        });

        alerter.l7info("services.st.reconnect.start", mspHost);

        retryThread.start();
    }

    /**
     * Raising is skipped while an alarm of basicEvent's class is still not dismissed, so repeated
     * failed attempts do not stack alarms; errors are reported, not thrown.
     */
    public void insertStateAlarm(final Class<?> basicEvent, final String mspHost, final String reason) {
        new RunAsClosure() {

            @Override
            public <T> T execute() {
                try {
                    if(!alerter.existNotDismissed(basicEvent)) {
                        alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(mspHost, reason));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    public String getPartnerHostAddress() {
        return SocketUtils.getPartnerHostAddress(connectThread);
    }

    private void reConnect(String mspHost, Integer mspListeningPort, Alerter alerter, SettingsService settingsService) throws Exception {
        connectToMsp(mspHost, mspListeningPort, alerter, settingsService);
    }

    public ObjectOutputStream getOut() {
        // Returns null when there is no handler or the handler has no stream yet.
        return connectThread != null && connectThread.getOut() != null ? connectThread.getOut() : null;
    }

    /**
     * Throws IllegalStateException when no connection has set a session id, or after the watchdog
     * has discarded a dead connection.
     */
    public static String getUserSessionId() {
        if(userSessionId != null) {
            return userSessionId;
        }
        throw new IllegalStateException("No thread-bound request found: Are you referring to request attributes outside of an actual web request, or processing a request outside of the originally receiving thread? If you are actually operating within a web request and still receive this message, your code is probably running outside of DispatcherServlet: In this case, use RequestContextListener or RequestContextFilter to expose the current request.");
    }

    public boolean isMSPServerSocketRestart() {
        return MSP_SERVER_SOCKET_RESTART;
    }

    // since this is a variable shared with many other threads, I change it synchronized
    public void setMSPServerSocketRestart(boolean mspServerSocketRestart) {
        synchronized (LOCK) {
            MSP_SERVER_SOCKET_RESTART = mspServerSocketRestart;
        }
    }

    public void setTenantDisabled(boolean tenantDisabled) {
        synchronized (LOCK) {
            this.TENANT_DISABLED = tenantDisabled;
        }
    }

    public boolean isTenantDisabled() {
        return TENANT_DISABLED;
    }

    public void setConnectionShutdownManually(boolean connectionShutDownManually) {
        synchronized (LOCK) {
            this.CONNECTION_SHUTDOWN_MANUALLY = connectionShutDownManually;
        }
    }

    /**
     * The socket is created and handshaked before any flags change, so a failed handshake leaves
     * the restart, manual and tenant flags and the persisted state as they were.
     */
    private void connectToMsp(String host,
            Integer port, Alerter alerter, SettingsService settingsService) throws Exception {

        SSLSocket socket = createSocket(host, port);

        setMSPServerSocketRestart(false);
        setConnectionShutdownManually(false);
        setTenantDisabled(false);

        updateLastStateSetting(true, alerter, settingsService);

        // An earlier handler is closed before it is replaced, so two handler threads never share
        // the connection role.
        if(connectThread != null) {
            connectThread.closeSocketConnection();
            connectThread = null;
        }

        String connectionIdentifier = UUID.randomUUID().toString();
        connectThread = new STHandler(connectionIdentifier, socket, standaloneProxyModule, host);
        // The session id is taken from the handler before it is initialized and started.
        userSessionId = connectThread.getUserSessionId();
        connectThread.initialize();
        connectThread.start();
    }


    /**
     * The handshake is started explicitly so TLS failures show up here rather than on the first
     * read. The 60 second read timeout also applies to later reads on the socket.
     */
    private SSLSocket createSocket(String host, Integer port) throws Exception {

        // Create SSLContext
        SSLContext sslContext = createSSLContext();

        // Get the SSL socket
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);

        try {
            socket.setSoTimeout(60000);

            // Start the handshake
            socket.startHandshake();
        } catch (Throwable t) {
            // Closing the socket on failure keeps it from leaking; an error from close is attached
            // as suppressed, so the handshake error stays the primary cause.
            try {
                socket.close();
            } catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw new MSPHandshakeException(t);
        }

        return socket;
    }

    @SuppressWarnings("squid:S2095") // exception is thrown
    private SSLContext createSSLContext() throws Exception {

        // Create a KeyStore for the msp cert
        X509Certificate caCert;
        // The MSP certificate is read from a path relative to the process working directory.
        try (FileInputStream file = new FileInputStream( "tomcat/cert/msp.cert" )) {
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            caCert = (X509Certificate) cf.generateCertificate(file);
        }

        // An in-memory JKS store, loaded empty with a null stream, holds only this certificate
        // entry; it serves as the trust store for the MSP's certificate.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null);
        keyStore.setCertificateEntry("tomcat", caCert);

        //Get the trust manager for the JKS - tomcat cert
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] tm = trustManagerFactory.getTrustManagers();

        // Create a key manager factory for the standalone jks
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager is built from the same store, which holds only the certificate entry.
        keyManagerFactory.init(keyStore, null);
        KeyManager[] km = keyManagerFactory.getKeyManagers();

        // The context is pinned to TLSv1.2 and uses the platform's default random source, because
        // null is passed as the third argument.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(km, tm, null);

        return sslContext;
    }

    private boolean isReconnecting() {
        return reconnectStartTime != null;
    }

    private void resetReconnectState() {
        reconnectStartTime = null;
    }

    private void startReconnectState() {
        reconnectStartTime = System.currentTimeMillis();
    }

    @PreDestroy
    public void destroyMe() {
        shutdown();
    }

    /**
     * This only clears the watchdog's running flag; the watchdog stops after its current
     * iteration, and the connection itself is not closed.
     */
    public void shutdown() {
        runningCheckConnectThread = false;
    }
}
