/*
 * Passed to startBackup. repositoryIds is a boxed Long array, so its elements may be null.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts a self-backup to the given repositories.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartBackupRequest {
    private Long[] repositoryIds;
    private String protectionPassword;
}
