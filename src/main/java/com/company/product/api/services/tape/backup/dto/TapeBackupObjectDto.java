/*
 * Holds two facts about a tape backup object: an incompleteBackups flag, read through
 * isIncompleteBackups, and the list of LOCK_REASON values that apply to it.
 */
package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of a backup object kept on tape.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackupObjectDto {
    private boolean incompleteBackups;
    private List<ApiConstants.LOCK_REASON> lockReasons;
}
