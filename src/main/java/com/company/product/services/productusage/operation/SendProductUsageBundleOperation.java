/*
 * Sends one bundle file to the update server through CallHomeDialogService and records the outcome
 * in the setting system.cannot.send.product.usage.by.server. On success the setting is set to
 * false and an info alert carrying the file's absolute path is raised. When the send fails with
 * UpdateServerDialogServiceException, the setting is set to true instead. Any failure in the try
 * block, including one from updating the setting after a successful send, is rethrown as
 * ProductUsageServiceException.
 */
package com.company.product.services.productusage.operation;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.productusage.ProductUsageServiceException;
import com.company.product.services.productusage.call.SendProductUsageBundleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendProductUsageBundleOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final String PRODUCT_USAGE_BUNDLE = "PRODUCT_USAGE_BUNDLE";
    /**
     * Static, so every instance and thread shares it; getAndIncrement hands each run a distinct
     * suffix starting at 1, giving PRODUCT_USAGE_BUNDLE-1, then PRODUCT_USAGE_BUNDLE-2, and it
     * restarts at 1 when the JVM does.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);

    public void run(SendProductUsageBundleRequest request) throws ProductUsageServiceException {
        try {
            // The counter advances before the send, so a failed send still uses up its number.
            String identifier = PRODUCT_USAGE_BUNDLE + "-" + bundleCounter.getAndIncrement();
            File bundleFile = request.getBundleFile();
            SendToUpdateServerRequest sendRequest = new SendToUpdateServerRequest(identifier, bundleFile,
                    SendToUpdateServerRequest.ENDPOINT_TYPE.PRODUCT_USAGE_BUNDLE);
            callHomeDialogService.sendToUpdateServer(sendRequest);
            // Only reached when sendToUpdateServer returned without throwing, so false here means
            // the last send by the server succeeded.
            settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.FALSE.toString());
            alerter.l7info("services.productusage.bundle.sent", new Object[]{bundleFile.getAbsolutePath()});
        } catch (Throwable t) {
            // A settings failure while recording the error is only logged, so it cannot replace t,
            // which is rethrown below.
            try {
                // Only an update-server dialog failure sets the flag to true; other failures leave
                // the setting unchanged.
                if (t instanceof UpdateServerDialogServiceException) {
                    settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.TRUE.toString());
                }
            } catch (SettingServiceException e) {
                alerter.error(e);
            }
            throw new ProductUsageServiceException(t);
        }
    }
}
