package com.company.product.services.aptare.core.log.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.core.dao.FilterUtils;

import org.joda.time.DateTime;

/**
 * Each constant's string must name a declared field of JobExecutionStepLog, because castValue
 * looks it up by reflection.
 */
public enum JobExecutionStepLogFilter implements BasicFilter {

    STARTED("startDate"),
    FINISHED("endDate");

    private String field;

    JobExecutionStepLogFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * Neither constant targets a nested property.
     */
    public String getSubField() {
        return null;
    }

    /**
     * Only Long and DateTime fields are converted (a date as milliseconds or ISO text); any other
     * field type throws NoSuchFieldException. Non-numeric input makes Long.valueOf throw
     * NumberFormatException.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c = JobExecutionStepLog.class.getDeclaredField(field).getType();
        if (c.equals(Long.class)) {
            return Long.valueOf(o);
        }
        if (c.equals(DateTime.class)) {
            return FilterUtils.getBasicFilterValue(o, c);
        }
        throw new NoSuchFieldException("Filter do not support this kind of field");
    }

}
