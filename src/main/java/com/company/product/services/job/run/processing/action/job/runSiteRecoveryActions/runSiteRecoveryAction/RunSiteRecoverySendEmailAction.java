/*
 * Sends an email as a site recovery action, using the recipients, cc list, subject and body stored
 * in the action details. Attachments are resolved by stored file name in the "site-recovery"
 * storage folder, and files that are not found are silently left out. A stop request ends the
 * action before anything is built. A send failure is logged and turned into an AlarmSr17 failure
 * event; otherwise the action is marked succeeded.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetailsAttachment;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr17;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoverySendEmailAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private EmailService emailService;

    @Autowired
    private StorageFolderService storageFolderService;


    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoverySendEmailActionDetails sendEmailActionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoverySendEmailActionDetails();

        // Checked before the attachment folder is read, so a stopped action touches no files.
        if (isStopped(request)) {
            return handleStoppedAction(request);
        }

        SendEmailRequest sendEmailRequest = new SendEmailRequest()
                .setTo(sendEmailActionDetails.getToEmails())
                .setCc(sendEmailActionDetails.getCcEmails())
                .setSubject(sendEmailActionDetails.getSubject())
                .setMessage(sendEmailActionDetails.getMessageBody());

        //  attachments
        if (sendEmailActionDetails.getAttachments() != null) {
            // Every attachment is looked up in this one folder by its stored file name.
            File targetDir = storageFolderService.getFolder("site-recovery");

            List<MessageAttachmentInfo> attachmentFiles = new ArrayList<>();
            for (SiteRecoverySendEmailActionDetailsAttachment attachment : sendEmailActionDetails.getAttachments()) {
                File file = new File(targetDir, attachment.getFileName());
                // An attachment whose file is missing is skipped without a warning, so the email
                // can still go out with fewer attachments than configured.
                if (file.exists()) {
                    // The stored file is sent under the name it originally had.
                    MessageAttachmentInfo messageAttachmentInfo = new MessageAttachmentInfo(file, attachment.getOriginalName(), false);
                    attachmentFiles.add(messageAttachmentInfo);
                }
            }

            // Attachments are set only when the details contain a list; if none of the files
            // exist, an empty list is set.
            sendEmailRequest.setAttachments(attachmentFiles);
        }

        // A fixed progress value of 4000 is reported just before sending.
        reportProgress(request, 4000);
        try {
            // send email
            emailService.sendEmail(sendEmailRequest);
        } catch (EmailServiceException e) {
            alerter.error(e);

            // if mail failed, set as a failed event and return
            Job job = gr.reattach(request.getSiteRecoveryActionWithDetails().getJob());
            AbstractJobEvent event = new AlarmSr17(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleFailedAction(request, event);
        }

        return handleSucceededAction(request);
    }

}
