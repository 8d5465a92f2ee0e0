package com.company.product.services.job.summary.facade.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RenderJobExecutionRetentionPolicyOperation {
    @Autowired
    private GenericResolver gr;

    /**
     * Method returns a string with appropriate information about retention type and counted number. Method first check if the retention policy is custom or not.
     * If not: it checks how it is defined and renders its string.
     * In case of custom retention policy: it checks if it is defined in jobExecution itself or in schedule.
     * If there is no related policy type: it returns the "no information" message.
     * Else retrieve the policy information and render appropriate string.
     */
    public String run(JobExecution jobExecution, JobOptions jobOptions) {
        List<String> result = new ArrayList<>();
        // Legacy options apply only when the execution has neither a schedule ID nor its own
        // custom type. A schedule ID alone is enough to take the modern path.
        if(jobExecution.getJobExecutionScheduleId() == null && jobExecution.getCustomKeepSavepointType() == null) {
            renderForLegacyRetention(jobOptions, result);
        }else{
            renderForModernRetention(jobExecution, result);
        }
        // If no legacy option is set the list stays empty and an empty string is returned.
        return String.join(", ", result);
    }

    /**
     * Legacy retention policy can consists of multiple elements.
     * Function is checking whether there are any such elements and for each of them render the appropriate message.
     */
    private void renderForLegacyRetention(JobOptions jobOptions, List<String> result) {
        // Reused by every branch below, and always overwritten before it is read, so each message
        // gets its own unit text.
        String cksTypeFormat = "";

        if (jobOptions.getMaxSavepointCount() != null) {
            result.add(Lang.get("service.rendering.schedule.keep.max.count", jobOptions.getMaxSavepointCount()));
        }
        if (jobOptions.getKeepDayCount() != null) {
            // The unit label with "{0}" appended is the pattern handed to pluralFormat together
            // with the count.
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.DAY") + "{0}", jobOptions.getKeepDayCount());
            result.add(Lang.get("service.rendering.savepoint.daily", jobOptions.getKeepDayCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepWeekCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.WEEK") + "{0}", jobOptions.getKeepWeekCount());
            result.add(Lang.get("service.rendering.savepoint.weekly", jobOptions.getKeepWeekCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepMonthCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.MONTH") + "{0}", jobOptions.getKeepMonthCount());
            result.add(Lang.get("service.rendering.savepoint.monthly", jobOptions.getKeepMonthCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepYearCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.YEAR") + "{0}", jobOptions.getKeepYearCount());
            result.add(Lang.get("service.rendering.savepoint.yearly", jobOptions.getKeepYearCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepImmutableCount() != null) {
            // The immutable count is rendered with the DAY unit, not a unit of its own.
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.DAY") + "{0}", jobOptions.getKeepImmutableCount());
            result.add(Lang.get("service.rendering.schedule.keep.immutable.count", jobOptions.getKeepImmutableCount(), cksTypeFormat));
        }
    }

    /**
     * Method is used to render Modern Retention Policy information.
     */
    private void renderForModernRetention(JobExecution jobExecution, List<String> result){
        Integer spCounts = null;
        JobScheduleConstants.CustomKeepSavepointType spType = null;
        String keepSavepointFormat = "";

        /**
         * 1. If jobExcution doesn't have schedule ID - try retrieving custom savepoint data assuming you have the data in JobExecution itself!
         * 2. If it has schedule ID, try retrieving the scheduleProperties entity and get the appropriate custom savepoint information!
         * 3. If the type is null - there is no retention policy set!
         */
            if (jobExecution.getJobExecutionScheduleId() != null) {
                JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobExecution.getJobExecutionScheduleId());
                // When no schedule is returned both values stay null, which ends in the "no info"
                // message below.
                if (schedule != null) {
                    spCounts = schedule.getCustomKeepSavepointCount();
                    spType = schedule.getCustomKeepSavepointType();
                }
            } else {
                spCounts = jobExecution.getCustomKeepSavepointCount();
                spType = jobExecution.getCustomKeepSavepointType();
                // Presetting the key only here means execution-level policies always use the
                // custom message, while schedule policies fall through to the per-period key
                // chosen in the switch.
                keepSavepointFormat = "service.rendering.savepoint.custom";
            }
        /**
         * If spType is null, there is no retention policy defined!
         */
        if(spType == null){
            result.add(Lang.get("service.rendering.schedule.no.info"));
        }else{
            String cksTypeFormat = "";
            // A period key is filled in only while keepSavepointFormat is still empty, so the
            // custom key set above is never replaced.
            switch(spType){
                case DAYS:
                    cksTypeFormat = Lang.get("service.rendering.DAY");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ? "service.rendering.savepoint.daily" : keepSavepointFormat;
                    break;
                case WEEKS:
                    cksTypeFormat = Lang.get("service.rendering.WEEK");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ? "service.rendering.savepoint.weekly" : keepSavepointFormat;
                    break;
                case MONTHS:
                    cksTypeFormat = Lang.get("service.rendering.MONTH");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ? "service.rendering.savepoint.monthly" : keepSavepointFormat;
                    break;
                case YEARS:
                    cksTypeFormat = Lang.get("service.rendering.YEAR");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ? "service.rendering.savepoint.yearly" : keepSavepointFormat;
                    break;
                default:
                    // Any constant beyond the four periods stops rendering with an exception
                    // instead of producing a partial string.
                    throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + spType);
            }
                cksTypeFormat = RenderingUtils.pluralFormat(cksTypeFormat + "{0}", spCounts);
                result.add(Lang.get(keepSavepointFormat, spCounts, cksTypeFormat));
        }
    }

}
