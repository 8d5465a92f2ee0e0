/*
 * Passed to startRestore with the savepoint id, the resetCustomState flag read through
 * isResetCustomState, and the protection password.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Restores the management server from a self-backup savepoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartRestoreRequest {
    private Long savepointId;
    private boolean resetCustomState;
    private String protectionPassword;
}
