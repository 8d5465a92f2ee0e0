/*
 * Wraps a bare metal recovery's disk mapping in one object that is set in the constructor and can
 * be replaced by the chained setter.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Disk mapping of a bare metal recovery (backed-up disk to target disk).
 */
@Getter
@Setter
@Accessors(chain = true)
public class BmrMappingInfo {

    private Map<String, String> diskMapping;

    public BmrMappingInfo(Map<String, String> diskMapping) {
        // Keeps the caller's map reference rather than a copy, so later changes by the caller show
        // through.
        this.diskMapping = diskMapping;
    }
}
