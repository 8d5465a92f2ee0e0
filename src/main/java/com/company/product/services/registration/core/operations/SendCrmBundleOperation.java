/*
 * Uploads an existing bundle file to the update server under an identifier numbered per running
 * process. It also records the result in settings. On success the "cannot send" flag is cleared,
 * and it is set only when the transfer itself fails. The last-send timestamp is written after
 * every attempt.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendCrmBundleOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final String CRM_BUNDLE = "CRM_BUNDLE";
    /**
     * Static and atomic, so the numbering is shared by every instance and concurrent calls get
     * distinct values: CRM_BUNDLE-1, CRM_BUNDLE-2, and so on until restart.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);

    public void run(SendCrmBundleRequest request) throws RegistrationServiceException {
        try {
            // unique identifier
            String identifier = CRM_BUNDLE + "-" + bundleCounter.getAndIncrement();

            // send it to update server
            File cbFile = request.getCbFile();
            SendToUpdateServerRequest sendRequest = new SendToUpdateServerRequest(
                identifier,
                cbFile,
                SendToUpdateServerRequest.ENDPOINT_TYPE.CRM_BUNDLE
            );
            // Runs before the flag reset, so the flag is cleared only after the send call returns
            // normally.
            this.callHomeDialogService.sendToUpdateServer(sendRequest);

            // reset the setting indicating we cannot send anything from server
            this.settingsService.setValue("system.cannot.send.crm.by.server", Boolean.FALSE.toString());

            // report success
            alerter.l7info(
                "services.registration.crm.bundle.sent",
                new Object[] { cbFile.getAbsolutePath() }
            );
        } catch (Throwable t) {
            // check if we have failed to transmit
            try {
                // Only a transfer failure sets the flag; other failures, such as a settings error
                // at the reset step, leave it unchanged.
                if (t instanceof UpdateServerDialogServiceException) {
                    // if we have an issue with the transferring the data to update server,
                    // we store it in a setting
                    this.settingsService.setValue("system.cannot.send.crm.by.server", Boolean.TRUE.toString());
                }
            } catch (SettingServiceException e) {
                // A settings error here is only logged so the original failure is still the one
                // rethrown.
                alerter.error(e);
            }

            // wrap and rethrow the exception
            throw new RegistrationServiceException(t);
        } finally {
            // set the last time something was sent (successfully or not)
            try {
                // Runs on success and failure alike; a settings error is logged so it cannot
                // replace the outcome of the send.
                DateTime now = DatetimeUtils.getCurrentDatetime();
                this.settingsService.setValue("system.product.register.last.crm.sent", now.toString());
            } catch (SettingServiceException e) {
                alerter.error(e);
            }
        }
    }
}
