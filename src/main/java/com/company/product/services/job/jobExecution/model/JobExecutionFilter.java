/*
 * Filter keys over JobExecution's started, finished and job fields, exposed through BasicFilter
 * with no sub-field. castValue looks up the named field's declared type by reflection and parses
 * the string only when that type is Long, otherwise throwing NoSuchFieldException.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.dao.BasicFilter;

public enum JobExecutionFilter implements BasicFilter {
    STARTED("started"),
    FINISHED("finished"),
    JOB("job");

    private String field;

    JobExecutionFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        // getDeclaredField throws NoSuchFieldException if the field is renamed in JobExecution, so
        // each constant's string must match a field name there.
        Class c = JobExecution.class.getDeclaredField(field).getType();
        if (c.equals(Long.class)) {
            // Long.valueOf throws NumberFormatException for non-numeric input such as "abc".
            return Long.valueOf(o);
        }
        throw new NoSuchFieldException("Filter do not support this kind of field");
    }
}
