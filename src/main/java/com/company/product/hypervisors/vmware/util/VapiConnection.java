package com.company.product.hypervisors.vmware.util;

import com.company.product.utils.Utils;
import com.vmware.cis.Session;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;

/**
 * Connection to the vAPI endpoint of a VI/VC server with an authenticated session.
 */
public class VapiConnection implements AutoCloseable {

    /**
     * The vAPI endpoint is reached as https plus the server name plus this path.
     */
    private static final String VAPI_PATH = "/api";
    /**
     * Pause before the single retry of the session delete in logout.
     */
    private static final int WAIT_TIMEOUT = 500; //ms
    private static final int CONNECT_TIMEOUT = 60 * 1000; //ms
    private static final int SOCKET_SO_TIMEOUT = 60 * 1000; //ms
    /**
     * One pooled HTTP connection per instance, so calls through its stubs share it.
     */
    private static final int MAX_CONNECTIONS = 1;

    private ProtocolConnection serverConnection;
    private StubFactory stubFactory;
    private Session sessionSvc;

    private StubConfiguration stubConfig;

    /**
     * <p>
     * Constructor of the {@link VapiConnection}
     * </p>
     *
     * @param server   The VI host name or IP address
     * @param username The name of the user
     * @param password The password of the user
     */
    public VapiConnection(String server, String username, String password) {
        try {
            connect(server, username, password);
        } catch (RuntimeException | Error e) {
            destroyConnection();
            throw e;
        }
    }

    /**
     * <p>
     * Connect to a VI/VC Server and create a session
     * </p>
     *
     * @param server   The VI host name or IP address
     * @param username The name of the user
     * @param password The password of the user
     */
    private void connect(String server, String username, String password) {
        // The constructor is the only caller, so this only trips if connect is ever called a
        // second time on the same instance.
        if (sessionSvc != null) {
            throw new IllegalStateException("session already created");
        }
        //  Create an HTTP client configuration
        HttpConfiguration httpConfig = buildHttpConfiguration();
        stubFactory = createApiStubFactory(server, httpConfig);

        // Use the USERNAME and PASSWORD to login into VI/VC Server
        ExecutionContext.SecurityContext securityContext = SecurityContextFactory.createUserPassSecurityContext(username, password.toCharArray());
        stubConfig = new StubConfiguration(securityContext);
        Session session = stubFactory.createStub(Session.class, stubConfig);

        // Use SessionSecurityContext for the other API calls in the current
        // session.
        // Save the session identifier.
        char[] sessionId = session.create();
        SessionSecurityContext sessionSecurityContext = new SessionSecurityContext(sessionId);
        stubConfig.setSecurityContext(sessionSecurityContext);
        // This stub is created after the switch, so logout deletes the session with the session
        // id.
        sessionSvc = stubFactory.createStub(Session.class, stubConfig);
    }

    /**
     * Stubs share stubConfig and so use the current session. They are meant for use between
     * construction and close.
     */
    public <T extends Service> T createStub(Class<T> serviceClass) {
        return stubFactory.createStub(serviceClass, stubConfig);
    }

    @Override
    public void close() throws Exception {
        disconnect();
    }

    /**
     * Terminate the session and disconnect from VI/VC
     */
    private void disconnect() {
        // The session must be deleted while the connection is still open. Disconnecting first
        // would leave the delete nothing to send over.
        logout();
        destroyConnection();
    }

    /**
     * Terminate the current session
     */
    private void logout() {
        // Delete failures never propagate, so close always goes on to drop the connection. The
        // fields are cleared only after a delete succeeds.
        if (sessionSvc != null) {
            try {
                sessionSvc.delete();
                sessionSvc = null;
                stubConfig = null;
            } catch (Throwable t) {
                // give the server some time and try to end the session once more
                Utils.sleepPeacefully(WAIT_TIMEOUT);
                try {
                    sessionSvc.delete();
                    sessionSvc = null;
                    stubConfig = null;
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Disconnect from the host and clean up the stub factory
     */
    private void destroyConnection() {
        // A failed disconnect is only printed. The field keeps the connection object in that case.
        if (serverConnection != null) {
            try {
                serverConnection.disconnect();
                serverConnection = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * Create HTTP configuration
     * </p>
     */
    private HttpConfiguration buildHttpConfiguration() {
        HttpConfiguration httpConfig = new HttpConfiguration.Builder().setSslConfiguration(buildSslConfiguration())
                .setConnectTimeout(CONNECT_TIMEOUT).setSoTimeout(SOCKET_SO_TIMEOUT).setMaxConnections(MAX_CONNECTIONS)
                .getConfig();
        return httpConfig;
    }

    /**
     * <p>
     * {@link HttpConfiguration.SslConfiguration} with certificate validation and
     * hostname verification enabled
     * </p>
     */
    private HttpConfiguration.SslConfiguration buildSslConfiguration() {
        HttpConfiguration.SslConfiguration sslConfig = new HttpConfiguration.SslConfiguration.Builder().getConfig();
        return sslConfig;
    }

    /**
     * <p>
     * Use {@link com.vmware.vapi.bindings.StubFactory} to create a stub instance
     * that can execute vAPI remote calls over HTTP
     * </p>
     */
    private StubFactory createApiStubFactory(String server, HttpConfiguration httpConfig) {
        // Create protocol factory
        ProtocolFactory pf = new ProtocolFactory();

        // Set the url of the server
        String apiUrl = "https://" + server + VAPI_PATH;

        // Kept in a field so destroyConnection can close it later. Every stub works through this
        // connection.
        serverConnection = pf.getHttpConnection(apiUrl, null, httpConfig);

        // Get an ApiProvider from the underlying connection
        ApiProvider provider = serverConnection.getApiProvider();

        // Create stub factory using the API provider
        return new StubFactory(provider);
    }

}
