/*
 * Details of a send-email step. attachments describes files already stored, while files carries
 * new uploads as streams. Recipients are single strings rather than lists.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetailsDto {
    private List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments;
    private String ccEmails;
    private List<FileUploadInfo> files;
    private String messageBody;
    private String subject;
    private String toEmails;

    /**
     * A file uploaded with the action, to be stored as an attachment when the job is saved.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class FileUploadInfo {
        /**
         * Held as given; this class neither reads nor closes the stream.
         */
        private java.io.InputStream stream;
        private String originalName;
    }
}
