/*
 * Plain holder of an EC2 instance's account, region, instance type and size for search results,
 * with chained Lombok getters and setters.
 */
package com.company.product.api.hypervisors.aws.globalsearch.dto.item.instance;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a protected EC2 instance lives, its type and its size (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class InstanceInfoDto {
    private String account;
    private String region;
    private String type;
    private Long size;
}
