/*
 * Bean with chained setters and the same fields as the file share and Nutanix metadata. Retention
 * is boxed so null differs from false, and the dates are Joda-Time values.
 */
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts a Hyper-V savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HypervMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
}
