/*
 * A chained-setter bean of the job facts stored with each savepoint. Every field is an object
 * type, so any fact the writer left out reads back as null.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts a Microsoft 365 savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365Metadata {

    private String jobName;
    private String jobUuid;
    /**
     * Boolean, not boolean: null means the value was never set, which is distinct from false.
     */
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
}
