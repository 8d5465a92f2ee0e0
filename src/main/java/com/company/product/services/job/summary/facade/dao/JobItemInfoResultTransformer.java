/*
 * Turns one row of the job-list native query in JobSummaryDao into a JobBasicInfoDto. Columns are
 * read by position in the order id, name, type, hvType, enabled, licensed, status, priority, last
 * run state, last run start and last run speed, which is the select list built there. Stored
 * integers become enum constants by ordinal lookup, numeric ids and speed may arrive as BigInteger
 * or Long, and transformList returns the list unchanged.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class JobItemInfoResultTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        String jobItemName;
        Long jobItemId;
        Boolean enabled,licensed;
        ApiConstants.JOB_TYPE jobItemJobType;
        ApiConstants.HvType jobItemHvType;
        JobBasicInfoDto.JOB_STATUS jobItemStatus;
        Integer jobItemJobPriority;

        Object id = tuple[0];
        jobItemName = (String)tuple[1];

        // Both BigInteger and Long reduce to a long; any other numeric type for column 0 throws
        // ClassCastException.
        jobItemId = id instanceof BigInteger ? ((BigInteger)id).longValue() : ((Long) id).longValue();
        enabled = tuple[4] instanceof Boolean ? (boolean) tuple[4] : (boolean) tuple[4];
        licensed = tuple[5] instanceof Boolean ? (boolean) tuple[5] : (boolean) tuple[5];

        Object speed = tuple[10];
        // Ordinal lookup: a stored 2 selects the third constant, and a value past the last
        // constant throws ArrayIndexOutOfBoundsException, so the stored integers must follow enum
        // declaration order.
        jobItemJobType = ApiConstants.JOB_TYPE.values()[(Integer)tuple[2]]; 
        jobItemHvType = ApiConstants.HvType.values()[(Integer) tuple[3]]; 
        jobItemStatus = JobBasicInfoDto.JOB_STATUS.values()[(Integer) tuple[6]]; 
        jobItemJobPriority = (Integer) tuple[7]; 
        // The start time is parsed through its string form as epoch milliseconds; for a job with
        // no execution the left join yields null and the date stays null.
        final DateTime lastRunDate = null != tuple[9] ?
                    new DateTime(new Timestamp(new BigInteger(String.valueOf(tuple[9])).longValue()))
                    : null;
        final JobBasicInfoDto.JOB_LAST_RUN_STATUS lastRunState;
        if (null != tuple[8]) {
        	lastRunState = JobBasicInfoDto.JOB_LAST_RUN_STATUS.values()[(Integer) tuple[8]]; 
        } else {
        	// a job that was created but never run has no execution
        	lastRunState = JobBasicInfoDto.JOB_LAST_RUN_STATUS.CREATED;
        }

        final JobBasicInfoDto jobBasicInfoDto = new JobBasicInfoDto()
                .setId(jobItemId)
                .setName(jobItemName)
                .setJobType(jobItemJobType)
                .setHvType(jobItemHvType)
                .setDisabled(!enabled || !licensed)
                .setJobStatus(jobItemStatus)
                .setJobPriority(jobItemJobPriority)
                .setLastRunStatus(lastRunState)
                .setLastRunDate(lastRunDate)
                .setLastRunSpeed(null != speed ? Long.valueOf(speed instanceof BigInteger ? ((BigInteger)speed).longValue() :((Long) speed).longValue()) : null);

        return jobBasicInfoDto;
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
