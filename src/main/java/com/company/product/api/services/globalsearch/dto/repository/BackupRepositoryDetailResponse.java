/*
 * Wraps a BackupRepositoryInfoDto in the AbstractDetailResponse shape, set through a setter that
 * returns this response.
 */
package com.company.product.api.services.globalsearch.dto.repository;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryDetailResponse extends AbstractDetailResponse {
    private BackupRepositoryInfoDto backupRepositoryInfo;
}
