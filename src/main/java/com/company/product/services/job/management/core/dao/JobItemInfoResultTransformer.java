/*
 * Converts each row of a job list query into a JobBasicInfoDto, reading columns by fixed position:
 * id, name, job type, hypervisor type, enabled, licensed, status, priority, last run state, last
 * run date and stored speed. The enum columns hold ordinals used as indexes into values(), so the
 * query and those enums must agree on constant order. For running jobs whose type supports speed,
 * the live speed comes from JobSummaryService instead of the stored column. transformList returns
 * the row list unchanged.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.summary.facade.JobSummaryService;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class JobItemInfoResultTransformer implements ResultTransformer {

    protected JobSummaryService jobSummaryService;

    public JobItemInfoResultTransformer(JobSummaryService jobSummaryService) {
        this.jobSummaryService = jobSummaryService;
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {

        Object id = tuple[0];
        String jobName = (String) tuple[1];
        // A native query may return the id as BigInteger and HQL as Long; both end up as a long.
        Long jobId =  id instanceof BigInteger ? ((BigInteger) id).longValue() : ((Long) id).longValue();
        // Both branches unbox, so a null enabled or licensed column throws NullPointerException.
        Boolean enabled = tuple[4] instanceof Boolean ? (boolean) tuple[4] : (boolean) tuple[4];
        Boolean licensed = tuple[5] instanceof Boolean ? (boolean) tuple[5] : (boolean) tuple[5];
        Object speed = tuple[10];

        // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException; for
        // example, a stored 5 fails against an enum with five constants.
        ApiConstants.JOB_TYPE jobType = ApiConstants.JOB_TYPE.values()[(int) tuple[2]];
        ApiConstants.HvType hvType = ApiConstants.HvType.values()[(int) tuple[3]];

        JobBasicInfoDto.JOB_STATUS jobStatus = JobBasicInfoDto.JOB_STATUS.values()[(int) tuple[6]];
        Integer jobPriority = (Integer) tuple[7];
        // The date column is read as epoch milliseconds through its string form, so any integral
        // numeric column type works; a null column gives a null date.
        DateTime lastRunDate = null != tuple[9] ? new DateTime(new Timestamp(new BigInteger(String.valueOf(tuple[9])).longValue())) : null;
        // A null last run state is reported as CREATED.
        JobBasicInfoDto.JOB_LAST_RUN_STATUS lastRunState = null != tuple[8] ? JobBasicInfoDto.JOB_LAST_RUN_STATUS.values()[(int) tuple[8]] : JobBasicInfoDto.JOB_LAST_RUN_STATUS.CREATED;
        boolean jobSupportedSpeed = JobUtils.isJobSpeedSupported(jobType, hvType);

        Long jobSpeed = null;
        if (jobSupportedSpeed) {
            if (JobBasicInfoDto.JOB_STATUS.RUNNING.equals(jobStatus)) {
                try {
                    // Live speed for a running job; the stored value in tuple[10] is not used in
                    // this case.
                    jobSpeed = jobSummaryService.getCurrentSpeedByJobId(jobId);
                } catch (Throwable e) {
                    // speed stays unknown when it cannot be read
                }
            } else {
                // Stored speed for a job that is not running, accepted as BigInteger or Long; a
                // null column keeps the speed null.
                jobSpeed = null != speed ? speed instanceof BigInteger ? ((BigInteger) speed).longValue() : ((Long) speed).longValue() : null;
            }
        }

        // The job is reported as disabled when it is either not enabled or not licensed.
        return new JobBasicInfoDto()
                .setId(jobId)
                .setName(jobName)
                .setJobType(jobType)
                .setHvType(hvType)
                .setDisabled(!enabled || !licensed)
                .setJobStatus(jobStatus)
                .setJobPriority(jobPriority)
                .setLastRunStatus(lastRunState)
                .setLastRunDate(lastRunDate)
                .setLastRunSpeed(jobSpeed);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }

}
