/*
 * Builds the creation event for a job run and ties it to the job id and the execution id. Its
 * description has optional clauses that appear only when the run type, backup type or full-backup
 * mode call for them. Each optional clause is either a looked-up string or an empty string, so the
 * description always receives six arguments after its key, in the same order.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.Objects;

@EventObject(uuid = "2C905082336017630133601763400000", id = "je.created")
public class JobExecutionCreatedEvent extends AbstractJobEvent {
    /**
     * @param isScheduled   Scheduled or manual job operation
     * @param runCount      Current job run count. First one if 0.
     * @param job           Job object
     * @param runType       Run type
     * @param backupType    Backup type
     * @param fullBackupMode Full backup mode
     */
    public JobExecutionCreatedEvent(
            boolean isScheduled,
            int runCount,
            Job job,
            JobExecution.RUN_TYPE runType,
            JobExecution.BACKUP_TYPE backupType,
            JobExecution.FULL_BACKUP_MODE fullBackupMode,
            Long jobExecutionId,
            JobTypeDescriptor descriptor) {
        // job and descriptor are dereferenced without checks, so both must be non-null.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setL7Title("event.je.created.title");

        // Objects.equals tolerates a null hv type, which counts as not Office 365; the flag only
        // chooses between two wordings of the not-processed clause.
        boolean isO365 = Objects.equals(job.getHvType(), CommonConstants.HvType.OFFICE365);
        
        // A runCount of 0 picks the text1 wording and any other count picks text2, with the count
        // passed as the argument either way; e.g. runCount 3 selects text2 with 3.
        String param1 = Lang.get(runCount == 0 ? "event.je.created.text1" : "event.je.created.text2", new Object[]{runCount});

        // The scheduled flag selects the description key. Example: a manual run with runCount 0,
        // another run type, backupType FULL and a null mode gives the name, text1, empty, text4
        // with FULL, empty, and the type name; the mode clause needs both FULL and a non-null
        // mode.
        setL7Description(
            isScheduled ? "event.je.created.on.schedule.text" : "event.je.created.text",
            job.getName(),
            param1,
            runType == JobExecution.RUN_TYPE.NOT_PROCESSED_ON_LAST_RUN
                ? Lang.get(isO365 ? "event.je.created.text6" : "event.je.created.text3", new Object[0])
                : "",
            backupType != null
                ? Lang.get("event.je.created.text4", new Object[]{backupType})
                : "",
            JobExecution.BACKUP_TYPE.FULL == backupType && fullBackupMode != null
                ? Lang.get("event.je.created.text5", new Object[]{fullBackupMode})
                : "",
            descriptor.getJobTypeName(false)
        );
    }
}
