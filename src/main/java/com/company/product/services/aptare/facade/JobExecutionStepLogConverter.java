/*
 * Turns a JobExecutionStepLog into a JobExecutionStepLogDto for display. toDto copies identifiers,
 * converts dates to UTC epoch milliseconds, and renders sizes and durations as text. It puts the
 * localized common.na text wherever a value is absent or does not apply. The dailyFormat flag
 * picks one of two shapes: duration, schedule, repository and end date, or a savepoint expiry
 * (looked up through the GenericResolver) and retention. The three private toDisplayName overloads
 * map the last-state, current-state and job-type enums to localized labels.
 */
package com.company.product.services.aptare.facade;

import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangCoreComponents;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobExecutionStepLogConverter {

    @Autowired
    private GenericResolver gr;

    /**
     * The tenant comes in separately from the log; its name is sent only in multitenancy mode and
     * is an empty string otherwise, while the tenant id is always set.
     */
    public JobExecutionStepLogDto toDto(JobExecutionStepLog log, TenantInfo tInfo, boolean dailyFormat) {
        JobExecutionStepLogDto dto = new JobExecutionStepLogDto()
            .setId(log.getId())
            .setName(log.getName())
            .setTenantId(tInfo.getTenantId())
            .setTenantName(MultitenancyInfoService.isMultitenancyModeEnabled() ? tInfo.getName() : "")
            .setJobName(log.getJobName())
            .setStartDate(DatetimeUtils.changeTimezone(log.getStartDate(), DateTimeZone.UTC).getMillis())
            .setCreated(DatetimeUtils.changeTimezone(log.getCreated(), DateTimeZone.UTC).getMillis());

        if (log.getServerHost() == null) {
            dto.setServerHost(LangCoreComponents.get("common.na"));
        } else {
            dto.setServerHost(log.getServerHost());
        }

        // -1L is treated like a missing size, so both null and -1 render as N/A; any other value,
        // including 0, goes through prettyBytes with GB as the unit argument.
        if (log.getSavepointSize() != null && log.getSavepointSize() != -1L) {
            dto.setSavepointSize(RenderingUtils.prettyBytes(null, log.getSavepointSize(), RenderingUtils.DATA_SIZE.GB));
        } else {
            dto.setSavepointSize(LangCoreComponents.get("common.na"));
        }

        // Transferred data is shown only for states other than FAILED, STOPPED and SKIPPED; for
        // those states, as for a missing value, N/A is shown, so a failed step with 5 bytes
        // recorded still shows N/A.
        if (log.getDataTransferred() == null) {
            dto.setDataTransferred(LangCoreComponents.get("common.na"));
        } else if(JobExecutionStepLog.LAST_STATE.FAILED.equals(log.getLastState()) ||
            JobExecutionStepLog.LAST_STATE.STOPPED.equals(log.getLastState()) ||
            JobExecutionStepLog.LAST_STATE.SKIPPED.equals(log.getLastState())) {
            dto.setDataTransferred(LangCoreComponents.get("common.na"));
        } else {
            dto.setDataTransferred(RenderingUtils.prettyBytes(log.getDataTransferred()));
        }

        // Daily rows describe the run itself; the end date stays unset while the log has none, so
        // a step still in progress carries no end date.
        if (dailyFormat) {
            dto.setDuration(RenderingUtils.prettyDuration(log.getDuration()))
                .setSchedule(log.getSchedule())
                .setRepository(log.getRepository() != null ? log.getRepository() : LangCoreComponents.get("common.na"));
            if (log.getEndDate() != null) {
                dto.setEndDate(DatetimeUtils.changeTimezone(log.getEndDate(), DateTimeZone.UTC).getMillis());
            }
        } else {
            // Non-daily rows look up the Savepoint whose jobExecutionStepId matches the log; the
            // expiry stays unset when there is no such savepoint or it has no expiration date.
            Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null, "jobExecutionStepId",
                    log.getJobExecutionStepId());
            if (sp != null && sp.getExpirationDate() != null) {
                dto.setExpiryDate(DatetimeUtils.changeTimezone(sp.getExpirationDate(), DateTimeZone.UTC).getMillis());
            }
            // Null and empty retention strings both become N/A.
            if (log.getRetention() != null && !log.getRetention().isEmpty()) {
                dto.setRetention(log.getRetention());
            } else {
                dto.setRetention(LangCoreComponents.get("common.na"));
            }
        }

        // Each enum goes through the matching toDisplayName overload; a value those switches do
        // not list raises FeatureNotSupportedException, and a null enum fails in the switch itself
        // with NullPointerException.
        dto.setLastState(toDisplayName(log.getLastState()))
            .setType(toDisplayName(log.getType()))
            .setCurrentState(toDisplayName(log.getCurrentState()))
            .setDetail(log.getJobOptionsSummary());

        return dto;
    }

    /**
     * Only SUCCEEDED, FAILED, SKIPPED, STOPPED and NONE have labels; NONE shares the
     * aptare.job.display.none key with the current-state overload.
     */
    private String toDisplayName(JobExecutionStepLog.LAST_STATE lastState) {
        switch (lastState) {
            case SUCCEEDED:
                return Lang.get("aptare.job.display.status.succeed");
            case FAILED:
                return Lang.get("aptare.job.display.status.failed");
            case SKIPPED:
                return Lang.get("aptare.job.display.status.skipped");
            case STOPPED:
                return Lang.get("aptare.job.display.status.stopped");
            case NONE:
                return Lang.get("aptare.job.display.none");
        }
        throw new FeatureNotSupportedException("unsupported last state: " + lastState);
    }

    private String toDisplayName(JobExecutionStepLog.CURRENT_STATE state) {
        switch (state) {
            case RUNNING:
                return Lang.get("aptare.job.display.state.running");
            case SCANNING:
                return Lang.get("aptare.job.display.state.scanning");
            case WAITING:
                return Lang.get("aptare.job.display.state.waiting");
            case NONE:
                return Lang.get("aptare.job.display.none");
        }
        throw new FeatureNotSupportedException("unsupported state: " + state);
    }

    /**
     * Only BACKUP and RECOVERY_VMS are mapped; a log of any other job type makes toDto throw.
     */
    private String toDisplayName(Job.TYPE type) {
        switch (type) {
            case BACKUP:
                return Lang.get("aptare.job.display.type.backup");
            case RECOVERY_VMS:
                return Lang.get("aptare.job.display.type.recovery");
        }
        throw new FeatureNotSupportedException("unsupported job type: " + type);
    }
}
