/*
 * Holds only a Boolean attached flag, which may be null, and carries no repository id of its own.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a repository holding self-backups is attached.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupTargetAttachmentDto {
    private Boolean attached;
}
