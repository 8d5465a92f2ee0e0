/*
 * Maps the send-email details of a site recovery action between DTO and entity, and keeps
 * attachment files in the "site-recovery" storage folder in step with the entity's attachment
 * list. create and update copy the address, subject and body fields and store uploads. update
 * first deletes stored attachments whose id the DTO no longer lists. remove deletes every stored
 * file and detaches the details, and createDto copies the fields and attachment metadata back.
 * Both file helpers resolve names through resolveAttachmentFile and report errors to the
 * "AlerterJobs" alerter instead of throwing.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetailsAttachment;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoverySendEmailActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    /**
     * Supplies the "site-recovery" folder that every attachment name is resolved against, both
     * when storing and when deleting.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Receives every exception caught by the two file helpers; the bean is chosen by the
     * "AlerterJobs" qualifier.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;


    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoverySendEmailActionDetails sendEmailActionDetails = new SiteRecoverySendEmailActionDetails();

        // The DTO's send-email details are dereferenced without a check, so they must be present;
        // a null here throws NullPointerException on the next line.
        SiteRecoverySendEmailActionDetailsDto sendEmailActionDetailsDto = actionDto.getSiteRecoverySendEmailActionDetails();

        // A null file list skips storage entirely, so a new entity created without uploads keeps
        // whatever attachment list its constructor gives it.
        if (sendEmailActionDetailsDto.getFiles() != null) {
            saveAttachmentFile(sendEmailActionDetailsDto.getFiles(), sendEmailActionDetails, sendEmailActionDetailsDto);
        }

        sendEmailActionDetails
                .setToEmails(sendEmailActionDetailsDto.getToEmails())
                .setCcEmails(sendEmailActionDetailsDto.getCcEmails())
                .setSubject(sendEmailActionDetailsDto.getSubject())
                .setMessageBody(sendEmailActionDetailsDto.getMessageBody());

        // The details are attached to the action only after all fields and attachments are set.
        action.setSiteRecoverySendEmailActionDetails(sendEmailActionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // update mutates the details already attached to the action, so the stored attachment list
        // object is kept and edited in place.
        SiteRecoverySendEmailActionDetails sendEmailActionDetails = existingAction.getSiteRecoverySendEmailActionDetails();

        SiteRecoverySendEmailActionDetailsDto sendEmailActionDetailsDto = actionDto.getSiteRecoverySendEmailActionDetails();

        // Example: stored attachments with ids 1 and 2, DTO attachments with ids 2 and null; 1 has
        // no match, so its file is deleted and it is dropped, 2 is kept, and the null-id entry is
        // left for saveAttachmentFile.
        if (sendEmailActionDetails.getAttachments() != null && sendEmailActionDetails.getAttachments().size() > 0) {
            // Entries are removed through the iterator so the list can shrink while it is walked;
            // removing through the list itself would make the next iteration throw
            // ConcurrentModificationException.
            Iterator<SiteRecoverySendEmailActionDetailsAttachment> iter = sendEmailActionDetails.getAttachments().listIterator();
            while (iter.hasNext()) {
                SiteRecoverySendEmailActionDetailsAttachment attachment = iter.next();

                boolean isExist = false;

                // DTO entries with a null id are new uploads and never keep a stored attachment.
                // A null list keeps no stored attachment.
                for (SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto : sendEmailActionDetailsDto.getAttachments() != null
                        ? sendEmailActionDetailsDto.getAttachments()
                        : new ArrayList<SiteRecoverySendEmailActionDetailsAttachmentDto>()) {
                    // equals is called on the stored id, so every stored attachment reaching this
                    // loop must have a non-null id.
                    if (attachmentDto.getId() != null && attachment.getId().equals(attachmentDto.getId())) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    // deleteAttachmentFile swallows its own errors, so the entry is dropped from
                    // the list even when the file could not be deleted or its name was rejected.
                    deleteAttachmentFile(attachment.getFileName());
                    iter.remove();
                }
            }
        }

        // Deletions run before new uploads are stored, so the loop above only ever sees
        // attachments that existed before this call.
        if (sendEmailActionDetailsDto.getFiles() != null) {
            saveAttachmentFile(sendEmailActionDetailsDto.getFiles(), sendEmailActionDetails, sendEmailActionDetailsDto);
        }

        sendEmailActionDetails
                .setToEmails(sendEmailActionDetailsDto.getToEmails())
                .setCcEmails(sendEmailActionDetailsDto.getCcEmails())
                .setSubject(sendEmailActionDetailsDto.getSubject())
                .setMessageBody(sendEmailActionDetailsDto.getMessageBody());
    }

    @Override
    public void remove(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        SiteRecoverySendEmailActionDetails sendEmailActionDetails = existingAction.getSiteRecoverySendEmailActionDetails();

        // Each stored file is deleted before its entry is dropped; a failed delete is only
        // alerted, so the loop still empties the whole list.
        if (sendEmailActionDetails.getAttachments() != null && sendEmailActionDetails.getAttachments().size() > 0) {
            Iterator<SiteRecoverySendEmailActionDetailsAttachment> iter = sendEmailActionDetails.getAttachments().listIterator();
            while (iter.hasNext()) {
                SiteRecoverySendEmailActionDetailsAttachment attachment = iter.next();
                deleteAttachmentFile(attachment.getFileName());
                iter.remove();
            }
        }

        // Detaching happens after the list is emptied, so the removed details hold no attachment
        // entries.
        existingAction.setSiteRecoverySendEmailActionDetails(null);
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoverySendEmailActionDetailsDto sendEmailActionDetailsDto = new SiteRecoverySendEmailActionDetailsDto();

        SiteRecoverySendEmailActionDetails sendEmailActionDetails = action.getSiteRecoverySendEmailActionDetails();

        sendEmailActionDetailsDto
                .setToEmails(sendEmailActionDetails.getToEmails())
                .setCcEmails(sendEmailActionDetails.getCcEmails())
                .setSubject(sendEmailActionDetails.getSubject())
                .setMessageBody(sendEmailActionDetails.getMessageBody());

        // When the entity has no attachment list, the DTO's attachments are left as the new DTO
        // set them.
        if (sendEmailActionDetails.getAttachments() != null) {
            List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachmentsDto = new ArrayList<>();

            for (SiteRecoverySendEmailActionDetailsAttachment attachment : sendEmailActionDetails.getAttachments()) {
                // Only id, original name and stored file name are copied; file content is never
                // read here.
                SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto = new SiteRecoverySendEmailActionDetailsAttachmentDto()
                        .setId(attachment.getId())
                        .setOriginalName(attachment.getOriginalName())
                        .setFileName(attachment.getFileName());

                attachmentsDto.add(attachmentDto);
            }

            sendEmailActionDetailsDto.setAttachments(attachmentsDto);
        }

        actionDto.setSiteRecoverySendEmailActionDetails(sendEmailActionDetailsDto);
    }

    /**
     * Any failure here, including a bad folder, a failed copy or a rejected name, is sent to the
     * alerter and not rethrown. The caller still applies the address, subject and body fields, and
     * the files copied before the failure stay recorded.
     */
    private void saveAttachmentFile(List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo> files, SiteRecoverySendEmailActionDetails sendEmailActionDetails, SiteRecoverySendEmailActionDetailsDto sendEmailActionDetailsDto) {
        try {
            // The folder is fetched once per call; if this throws, no upload in the call is
            // stored.
            File targetDir = storageFolderService.getFolder("site-recovery");

            List<SiteRecoverySendEmailActionDetailsAttachment> attachments = new ArrayList<>();
            // The entity's own list is reused, so new attachments are appended in place. A fresh
            // list is set only when the entity had none, before any copy.
            if (sendEmailActionDetails.getAttachments() != null) {
                attachments = sendEmailActionDetails.getAttachments();
            }
            sendEmailActionDetails.setAttachments(attachments);

            // Example: uploads "a.pdf" and "b.pdf" while the DTO lists only a new "a.pdf" with a
            // null id; a.pdf is stored and b.pdf is skipped without any alert.
            for (SiteRecoverySendEmailActionDetailsDto.FileUploadInfo file : files) {
                String fileOriginalName = file.getOriginalName();

                boolean isExistInDto = false;

                // A null list lists no upload.
                for (SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto : sendEmailActionDetailsDto.getAttachments() != null
                        ? sendEmailActionDetailsDto.getAttachments()
                        : new ArrayList<SiteRecoverySendEmailActionDetailsAttachmentDto>()) {
                    // Matching is by original name only, so two uploads with the same name both
                    // match one DTO entry and both are stored; getOriginalName must be non-null on
                    // null-id DTO entries.
                    if (attachmentDto.getId() == null && attachmentDto.getOriginalName().equals(fileOriginalName)) {
                        isExistInDto = true;
                        break;
                    }
                }

                if (isExistInDto) {
                    // Example: "report.pdf" becomes 32 hex digits, then "_report.pdf". Equal
                    // original names therefore get distinct stored names. Files.copy without
                    // options fails if the target already exists. A copy that fails part way
                    // leaves no partial file behind.
                    String fileUniqueName = UUID.randomUUID().toString().replaceAll("-", "") + "_" + fileOriginalName;
                    // Resolution happens before the copy, so a rejected name writes nothing: an
                    // original name "a/../../x.pdf" becomes the random prefix plus
                    // "_a/../../x.pdf", which normalizes outside the folder and ends the whole
                    // call in the alerter.
                    File target = resolveAttachmentFile(targetDir, fileUniqueName);
                    try {
                        Files.copy(file.getStream(), target.toPath());
                    } catch (IOException e) {
                        // deleteIfExists also covers a copy that failed before the target was
                        // created, so the cleanup itself does not throw for a missing file.
                        Files.deleteIfExists(target.toPath());
                        throw e;
                    }

                    // The entry records the original name that createDto returns and the unique
                    // name that deleteAttachmentFile later resolves on disk.
                    SiteRecoverySendEmailActionDetailsAttachment attachment = new SiteRecoverySendEmailActionDetailsAttachment();
                    attachment
                            .setOriginalName(fileOriginalName)
                            .setFileName(fileUniqueName);

                    // Each upload is appended to the entity's list right after its copy succeeds,
                    // before the next file is processed.
                    attachments.add(attachment);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Takes a stored file name relative to the "site-recovery" folder; a file that is already gone
     * is not an error.
     */
    private void deleteAttachmentFile(String fileName) {
        try {
            File targetDir = storageFolderService.getFolder("site-recovery");

            File file = resolveAttachmentFile(targetDir, fileName);
            // The exists check makes deleting a missing file a no-op instead of a
            // NoSuchFileException from Files.delete.
            if (file.exists()) {
                Files.delete(file.toPath());
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Example, for folder F: "x/../y.pdf" resolves to F/y.pdf and is accepted, while "../y.pdf"
     * resolves to the parent of F and is rejected with an IOException.
     */
    private File resolveAttachmentFile(File targetDir, String fileName) throws IOException {
        // Both paths are made absolute and normalized so the containment test compares clean name
        // elements on the same footing.
        Path base = targetDir.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as "F2" does not
        // count as inside "F"; a name resolving to F itself is also rejected.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return resolved.toFile();
    }
}
