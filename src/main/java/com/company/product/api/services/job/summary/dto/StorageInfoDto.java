/*
 * Chainable bean for a storage's identity, space figures, online flag and state; free, size and
 * used are primitive longs, so unset values read 0.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A storage used by a job or group, with its space.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageInfoDto {
    private String vid;
    private String name;
    private long free;
    private long size;
    private long used;
    private boolean infiniteSize;
    private boolean online;
    private ApiConstants.STATE state;
    private String type;
    private String location;
}
