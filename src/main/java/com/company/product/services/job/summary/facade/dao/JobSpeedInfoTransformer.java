/*
 * Maps each row of the speed-statistics query in JobSummaryDao (job id, job name, speed, target
 * time) to a JobSpeedInfoDto. The stored byte speed is converted to bits and the target millis to
 * a DateTime, and transformList returns the list unchanged.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

class JobSpeedInfoTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
    	// Worked example: a stored speed of 1250 becomes 10000 after the multiplication below.
    	long speedInByte = tuple[2] instanceof BigInteger ? ((BigInteger)tuple[2]).longValue() : ((Long) tuple[2]).longValue(); 
        return new JobSpeedInfoDto()
                .setJobId(tuple[0] instanceof BigInteger ? ((BigInteger)tuple[0]).longValue() : ((Long) tuple[0]).longValue())
                .setJobName((String)tuple[1])
                // multiply by 8 for speed in bits
                .setSpeed(speedInByte * 8)
                .setDate(new DateTime(((BigInteger) tuple[3]).longValue()));
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
