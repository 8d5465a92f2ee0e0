/*
 * Keeps the disk map passed to the constructor without copying; its Boolean values allow null as
 * well as true and false.
 */
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Which disks of the VM are backed up (disk identifier to processed flag).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmBackupMappingInfo {

    private Map<String, Boolean> vdiskMapping;

    public VmBackupMappingInfo(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }
}
