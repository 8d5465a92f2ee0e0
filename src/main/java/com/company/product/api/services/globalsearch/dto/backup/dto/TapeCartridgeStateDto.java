/*
 * Holds an incompleteBackups flag, read as isIncompleteBackups, and a list of LOCK_REASON values
 * that stays null until set.
 */
package com.company.product.api.services.globalsearch.dto.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeStateDto {
    private boolean incompleteBackups;
    private List<ApiConstants.LOCK_REASON> lockReasons;
}
