/*
 * Bean with chained setters that matches the Hyper-V and Nutanix metadata field for field. It
 * holds the job name and uuid, a boxed retention flag, Joda-Time expiry and copy dates, and the
 * protection policy.
 */
package com.company.product.api.plugin.plugins.nas.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts a file share savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
}
