/*
 * Sends one remote call to a single remote tenant by plugging tenant-specific parts into the
 * generic sending handler. The output stream is looked up by tenant uuid on the MSP proxy module,
 * exceptions go to the module's error log, and slow requests produce a warning. Outgoing message
 * bodies are logged only while both static debug flags are on.
 */
package com.company.product.services.msp.msp.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;

public class SendingRequestToRemoteTenantHandler extends SendingMessageCallHandler {
    /**
     * Fixed when the class loads: 20000 in production mode, 5000 otherwise.
     */
    private static final int MAX_REQUEST_DURATION = VersionService.isProductionMode() ? 20000 : 5000;
    private final Alerter alerterSocketRequest;
    private ProxyModule proxyModule;
    private String tenantUuid;

    /**
     * Static and volatile, so setDebugMode changes logging for every instance and thread. The two
     * flags are written one after the other.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    public SendingRequestToRemoteTenantHandler(String tenantUuid, ProxyModule proxyModule, RemoteCall requestData, Class returnedClass, String methodName, Alerter alerterSocketRequest) {
        super(requestData, returnedClass, methodName);
        this.proxyModule = proxyModule;
        this.tenantUuid = tenantUuid;
        this.alerterSocketRequest = alerterSocketRequest;
    }

    @Override
    protected <P extends ProxyModule> P getProxyModule() {
        // Unchecked cast; the P a caller expects must match the module given to the constructor,
        // or a ClassCastException arises where the result is used.
        return (P) proxyModule;
    }

    @Override
    protected void logException(Throwable throwable) {
        this.proxyModule.errorException(throwable);
    }

    @Override
    protected void logRequestDuration(long processId, long duration, String methodName) {
        // Inclusive test: in production a duration of exactly 20000 warns, while 19999 does not.
        if (duration >= MAX_REQUEST_DURATION) {
            proxyModule.warn("services.msp.router.long.request", duration, methodName, processId);
        }
    }

    @Override
    protected ObjectOutputStream getOut() {
        // Requires the module to be an MspProxyModule; the stream is whatever that module holds
        // for this tenant uuid.
        return ((MspProxyModule) proxyModule).getOut(tenantUuid);
    }

    @Override
    protected void logOutgoingMessage(byte[] message, String messageId) {
        if (debugMode && logApiRequestsInDebugMode) {
            // A null message logs length "0" and the text <empty>. Otherwise the bytes are decoded
            // with the platform default charset and appended after the localized prefix.
            alerterSocketRequest.info(Lang.get("services.msp.outgoing.to.st", message == null ? "0" : message.length, messageId) + (message == null ? "<empty>" : new String(message)));
        }
    }

    public static void setDebugMode(final boolean debugMode, final boolean logApiRequestsInDebugMode) {
        SendingRequestToRemoteTenantHandler.debugMode = debugMode;
        SendingRequestToRemoteTenantHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }
}
