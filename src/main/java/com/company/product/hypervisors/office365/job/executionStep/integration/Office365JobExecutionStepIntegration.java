/*
 * Supplies the ordered logical steps an Office 365 job runs through for each object type. Only
 * backup jobs get a list: the job type picks the branch, then the object type, cast from the
 * type-id holder, picks the sequence.
 */
package com.company.product.hypervisors.office365.job.executionStep.integration;

import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.*;
import static com.company.product.utils.CollectionUtils.arl;

import com.company.product.hypervisors.office365.constants.Office365Constants.TYPE;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep.STEP;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class Office365JobExecutionStepIntegration implements JobExecutionStepIntegration {

	@Override
	public List<STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId hasTypeId) {
		switch (jobType) {
			case BACKUP:
				// The cast assumes the holder is an Office 365 TYPE; any other HasTypeId
				// implementation throws ClassCastException here.
				return getBackupLogicalSteps((TYPE) hasTypeId);

		}
		// Every job type other than BACKUP yields null rather than an empty list, so callers must
		// handle null.
		return null;
	}

	private List<STEP> getBackupLogicalSteps(TYPE qType) {
		switch (qType) {
			// Each sequence starts with INIT, WAIT_FOR_TRANSPORTER and CALCULATING_OBJECT_SIZE and
			// ends with APPLY_RETENTION_POLICY then COMPLETE. Only the middle steps differ; groups
			// and mailboxes differ just in the conversation versus folder structure step.
			case OFFICE365_GROUP:
				return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, MAILBOX_BACKUP_USER_DATA,
						GROUP_BACKUP_CONVERSATION_STRUCTURE, MAILBOX_BACKUP_PROCESS_CONTENT, MAILBOX_BACKUP_ATTACHMENT,
						APPLY_RETENTION_POLICY, COMPLETE);
			case OFFICE365_EXCHANGE_MAILBOX:
				return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, MAILBOX_BACKUP_USER_DATA,
						MAILBOX_BACKUP_FOLDER_STRUCTURE, MAILBOX_BACKUP_PROCESS_CONTENT, MAILBOX_BACKUP_ATTACHMENT,
						APPLY_RETENTION_POLICY, COMPLETE);
			case OFFICE365_ONE_DRIVE:
				return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, ONEDRIVE_BACKUP_DRIVE_METADATA,
						ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT, APPLY_RETENTION_POLICY, COMPLETE);
			case OFFICE365_TEAM:
				return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, TEAM_BACKUP_METADATA,
						TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, APPLY_RETENTION_POLICY, COMPLETE);
			case OFFICE365_SHARE_POINT:
				return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, SHAREPOINT_BACKUP_SITE_METADATA,
						SHAREPOINT_BACKUP_LISTS_CONTENT, SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
						APPLY_RETENTION_POLICY, COMPLETE);
		}

		// Object types with no case above return null, while a null type throws
		// NullPointerException at the switch instead.
		return null;
	}
}
