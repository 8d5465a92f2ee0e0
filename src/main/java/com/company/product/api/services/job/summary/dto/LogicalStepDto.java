/*
 * Describes one step in processing a job object: which step it is (STEP), its outcome (STATE),
 * item counts, start and finish times, and a duration. JobObjectInfoDto keeps lists of these for
 * the current and last runs.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One logical step of the processing of a job object, such as waiting for a transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LogicalStepDto {

    public enum STEP {
        INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, MAILBOX_BACKUP_USER_DATA, MAILBOX_BACKUP_FOLDER_STRUCTURE,
        GROUP_BACKUP_CONVERSATION_STRUCTURE, MAILBOX_BACKUP_PROCESS_CONTENT, MAILBOX_BACKUP_ATTACHMENT, ONEDRIVE_BACKUP_DRIVE_METADATA,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT, TEAM_BACKUP_METADATA, TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, SHAREPOINT_BACKUP_SITE_METADATA,
        SHAREPOINT_BACKUP_LISTS_CONTENT, SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT, APPLY_RETENTION_POLICY, COMPLETE
    }

    public enum STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    private Long id;
    private STEP step;
    private STATE state;
    private Long processedItem;
    private Long newProcessedItem;
    private DateTime started;
    private DateTime finished;
    /**
     * Primitive, so an unset duration reads 0, while the boxed item counts read null.
     */
    private long duration;
}
