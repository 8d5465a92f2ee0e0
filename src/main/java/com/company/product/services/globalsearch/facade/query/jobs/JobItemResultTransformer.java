/*
 * Turns each positional row of a native query into a JobItemDto of id, name, hypervisor type and
 * job type; the list step returns rows unchanged.
 */
package com.company.product.services.globalsearch.facade.query.jobs;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

public class JobItemResultTransformer implements ResultTransformer {
    @Override
    @SuppressWarnings({"rawtypes"})
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // A BigInteger id is narrowed to long; otherwise the value must be a Long.
        Object id = tuple[0];
        // Columns 2 and 3 hold Integer ordinals indexed into enum values.
        return new JobItemDto()
                .setId(id instanceof BigInteger ? ((BigInteger) id).longValue() : (Long) id)
                .setName((String) tuple[1])
                .setHvType(ApiConstants.HvType.values()[(Integer) tuple[2]])
                .setType(ApiConstants.JOB_TYPE.values()[(Integer) tuple[3]]);
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public List transformList(List collection) {
        return collection;
    }
}
