/*
 * Pairs a STATE with a MODE, so one object tells whether a backup or a restore is ABSENT, RUNNING,
 * STOPPED, FAILED or SUCCEEDED; failureReason is free text.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of the current or last self-backup or restore.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupStateDto {
    public enum STATE {
        ABSENT, RUNNING, STOPPED, FAILED, SUCCEEDED
    }

    public enum MODE {
        BACKUP, RESTORE
    }

    private STATE state;
    private MODE mode;
    private String failureReason;
}
