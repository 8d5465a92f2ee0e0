/*
 * Stores one rule at a position in its group, with type, condition and criteria as Strings, a size
 * as a boxed Long with a String unit, and a location type and target vid.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One rule of a policy: what is searched, how, and where.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleDto {
    private Long id;
    private Integer position;
    private String type;
    private String condition;
    private String criteria;
    private Long size;
    private String sizeType;
    private String locationType;
    private String locationTargetVid;
}
