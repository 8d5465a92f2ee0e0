/*
 * Sends an already built bundle file while holding a shared lock on the bundle: by e-mail when the
 * bundle has a target address, otherwise to the update server as a support package. A bundle
 * without a filename has not been built and is refused before its state changes. The bundle is
 * SENDING during the transfer and READY afterwards, whether or not the transfer succeeded. Success
 * marks it sent and raises a sent event; failure records a SEND error and a failure event, then is
 * rethrown wrapped.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleSendingFailedEvent;
import com.company.product.services.support.core.event.SupportBundleSentEvent;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends a collected support bundle: to its target e-mail address when it has one, otherwise
 * uploaded as a support package to the upload address of the product.
 */
@Component
public class SendSupportBundleOperation extends AbstractSupportBundleOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private EmailService emailService;

    public void run(SendSupportBundleRequest request) throws SupportServiceException {
        SupportBundle sb = request.getSupportBundle();
        LockResult lock = null;
        File file = null;
        try {
            // Shared with reason SEND, unlike the exclusive lock that generation takes on the same
            // bundle.
            lock = lockShared(sb, toLockOwner(Lang.get("services.support.lock.send")), LockingConstants.LOCK_REASON.SEND);
            // Only a completed generation stores a filename, so null means there is no file to
            // send; this check comes before the state is changed to SENDING.
            if (sb.getFilename() == null) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", sb.getName()));
            }
            // Resolved in the same "support-data" folder that generation writes to.
            file = new File(storageFolderService.getFolder("support-data"), sb.getFilename());
            supportBundleService.updateState(sb, SupportBundle.STATE.SENDING);
            // A target e-mail address takes precedence; the update server is used only when there
            // is none.
            if (sb.getTargetEmail() != null) {
                emailService.sendEmail(SendEmailRequest.textEmail(
                        Lang.get("services.support.bundle.email.subject", sb.getName()),
                        Lang.get("services.support.bundle.email.text", sb.getName(), sb.getDescription(), sb.getBackEmail()))
                        .setTo(sb.getTargetEmail())
                        .setAttachments(Collections.singletonList(new MessageAttachmentInfo(file, file.getName(), false))));
            } else {
                callHomeDialogService.sendToUpdateServer(new SendToUpdateServerRequest(InventoryTypeService.toVid(sb), file,
                        SendToUpdateServerRequest.ENDPOINT_TYPE.SUPPORT_PACKAGE));
            }
            // The bundle is marked sent before it returns to READY, and only after the transfer
            // call has returned without throwing.
            supportBundleService.markSent(sb);
            supportBundleService.updateState(sb, SupportBundle.STATE.READY);
            alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new SupportBundleSentEvent(sb.getFilename(), file.length()));
        } catch (Throwable t) {
            // The recovery steps have their own try, so a failure there is only reported and does
            // not hide the original cause.
            try {
                supportBundleService.addError(sb, SupportBundleError.TYPE.SEND, Utils.getDescription(t));
                supportBundleService.updateState(sb, SupportBundle.STATE.READY);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            // file is still null when the failure came before the path was resolved (locking or
            // the not-ready check), and then no size is reported.
            alerter.eventError(EventConstants.SOURCE.DEFAULT, new SupportBundleSendingFailedEvent(sb.getFilename(), file == null ? null : file.length()));
            throw new SupportServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
