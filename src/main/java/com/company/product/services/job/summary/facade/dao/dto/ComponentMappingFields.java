/*
 * Immutable holder for three columns of one component mapping row (id, source vid, mapping type),
 * as returned by jobSummaryDao.getComponentMappingFields; whether the row counts as skipped is
 * decided by ComponentMapping from the stored type.
 */
package com.company.product.services.job.summary.facade.dao.dto;

import com.company.product.services.job.management.core.model.ComponentMapping;

public class ComponentMappingFields {
    private final Long id;

    private final String sourceVid;

    private final ComponentMapping.MAPPING_TYPE type;

    /**
     * Delegates to the static ComponentMapping.isSkipped check, passing the stored type unchanged,
     * so this holder adds no rule of its own.
     */
    public boolean isSkipped() {
        return ComponentMapping.isSkipped(getType());
    }

    public Long getId() {
        return id;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public ComponentMapping.MAPPING_TYPE getType() {
        return type;
    }

    public ComponentMappingFields(Long id, String sourceVid, ComponentMapping.MAPPING_TYPE type) {
        this.id = id;
        this.sourceVid = sourceVid;
        this.type = type;
    }
}
