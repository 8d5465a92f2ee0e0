/*
 * Bean with chained setters: Lombok makes every setter return this, so a savepoint's metadata can
 * be built in one expression.
 */
package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts and network placement an EC2 savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Ec2InstanceMetadata {

    private String jobName;
    private String jobUuid;
    /**
     * Boxed, so null can be told apart from false.
     */
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private String availabilityZoneId;
    /**
     * Held as one string here, while NicInfo keeps a list.
     */
    private String securityGroupIds;
    private List<NicMetadata> nicMetadataList;

    /**
     * Saved form of one interface, with its MAC and VPC beside its subnet and zone.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class NicMetadata {

        private String mac;
        private String vpcId;
        private String availabilityZoneId;
        private String securityGroupIds;
        private String subnetId;
    }
}
