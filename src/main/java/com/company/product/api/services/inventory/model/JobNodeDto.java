/*
 * Adds job state to an inventory node. The all-args constructor takes the ten fields declared here
 * in order, several of them adjacent booleans, so reordering fields silently changes what callers
 * pass. licensed is boxed and may be null.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class JobNodeDto extends InventoryNodeImpl {
    private String status;
    private boolean hasObjects;
    private boolean locked;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private boolean replicationFromBackup;
    private boolean running;
    private boolean hasChangedSavepointRetentionSettingSinceLastRun;
    private boolean notHasLastRunSavepointRetentionSettingInfo;
    private Boolean licensed;
}
