/*
 * A chained-setter bean of the job facts stored with each physical machine savepoint, plus a list
 * of per-disk entries. All top-level fields are object types and read as null when unset.
 */
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts and disk layout a physical machine savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    /**
     * Null until set; each entry describes one disk.
     */
    private List<DiskMetadata> diskMetadataList;

    /**
     * Describes one disk; isBoot is a Boolean, so null means unset rather than not a boot disk.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class DiskMetadata {

        private String name;
        private String controllerType;
        private Boolean isBoot;
    }
}
