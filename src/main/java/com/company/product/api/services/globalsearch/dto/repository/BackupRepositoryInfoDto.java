/*
 * Sizes and ratios are primitives that read zero when unset, whereas attached, deduplication and
 * transporterId are boxed and stay null. Lombok names the Boolean getters getAttached and
 * getDeduplication, not is-prefixed ones.
 */
package com.company.product.api.services.globalsearch.dto.repository;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryInfoDto {
    private long allocated;
    private long size;
    private long free;
    private long consumed;
    private Boolean attached;
    private ApiConstants.COMPRESSION compression;
    private Boolean deduplication;
    private int compressionRatio;
    private int deduplicationRatio;
    private String transporterName;
    private Long transporterId;
    private String path;
    private String type;
    private String bucketName;
    private String container;
}
