/*
 * Connects AWS to job management: it validates job targets and flattens them into inventory VIDs,
 * and it sends site recovery action details to an operation chosen by action type.
 * populateJobContainerTargets checks the job type, the number of raw targets and the inventory
 * type of each target, then appends the accepted VIDs to the caller's list in a fixed order. The
 * four site recovery methods share getStrategy, so create, update, remove and DTO calls for a
 * given action type all reach the same operation.
 */
package com.company.product.hypervisors.aws.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryStartStopVmActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AwsJobManagementIntegration implements JobManagementIntegration {

    /**
     * Injected operations, one for each strategy that getStrategy returns; they are the only state
     * this component holds.
     */
    @Autowired
    private ManageSiteRecoveryStartStopVmActionDetailsOperation manageSiteRecoveryStartStopVmActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    /**
     * No-op for AWS, so the job object is left unchanged; the two methods below are empty in the
     * same way.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets,
                                            boolean fromBackup, boolean toOriginalLocation) {
        // Only replication, VM recovery (including recovery from tape), replica failover and
        // replica failback are accepted; any other type fails before the targets are read.
        if (!Job.TYPE.REPLICATION.equals(jobType) && !Job.TYPE.RECOVERY_VMS.equals(jobType)
                && !Job.TYPE.RECOVERY_VMS_FROM_TAPE.equals(jobType)
                && !Job.TYPE.REPLICA_FAILOVER.equals(jobType)
                && !Job.TYPE.REPLICA_FAILBACK.equals(jobType)) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.type.not.supported"));
        }

        // A missing array is reported as zero targets against the one expected.
        if (rawTargets == null) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.count", 0, 1));
        }

        if (Job.TYPE.REPLICATION.equals(jobType) && rawTargets.length != 1) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.count", rawTargets.length, 1));
        }

        // Recovery, failover and failback need exactly six entries: region, VPC, subnet,
        // availability zone, security groups and key pair. RECOVERY_VMS_FROM_TAPE has no count
        // check and, like replication, contributes only the region.
        if (Job.TYPE.RECOVERY_VMS.equals(jobType) && rawTargets.length != 6) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.count", rawTargets.length, 6));
        }

        if ((Job.TYPE.REPLICA_FAILOVER.equals(jobType) || Job.TYPE.REPLICA_FAILBACK.equals(jobType)) && rawTargets.length != 6) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.count", rawTargets.length, 6));
        }

        String targetLuVid = rawTargets[0];
        // The first entry is always the region; a null region passes this check and is still added
        // to vidList.
        if (targetLuVid != null && !InventoryUtils.is(AwsConstants.TYPE.AWS_REGION, targetLuVid)) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.lu"));
        }
        vidList.add(targetLuVid);

        // Example for RECOVERY_VMS with targets [region, vpc, subnet, null, "sg1,sg2", null]: if
        // each ID has its expected type, every check passes and vidList gains region, vpc, subnet,
        // null, "sg1,sg2" and "".
        if (Job.TYPE.RECOVERY_VMS.equals(jobType) || Job.TYPE.REPLICA_FAILOVER.equals(jobType) || Job.TYPE.REPLICA_FAILBACK.equals(jobType)) {
            String targetVpcVid = rawTargets[1];
            String targetSubnetVid = rawTargets[2];
            String targetAvailabilityZoneVid = rawTargets[3];
            String targetSecurityGroupVids = rawTargets[4];
            String targetKeyPairVid = rawTargets[5];

            if (targetVpcVid != null && !InventoryUtils.is(AwsConstants.TYPE.AWS_VPC, targetVpcVid)) {
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.network"));
            }

            if (targetSecurityGroupVids != null) {
                // The security group entry is a comma-separated list. Each piece must be a
                // security group, but the whole string is added to vidList without being split.
                for (String sgVid : targetSecurityGroupVids.split(",")) {
                    if (!InventoryUtils.is(AwsConstants.TYPE.AWS_SECURITY_GROUP, sgVid)) {
                        throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.security.group"));
                    }
                }
            }

            // Unless the restore goes to the original location, a subnet or an availability zone
            // must be given; both may be set, and each one given is then type-checked.
            if (!toOriginalLocation && targetSubnetVid == null && targetAvailabilityZoneVid == null) {
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.subnet.or.availability.zone.not.null"));
            }

            if (targetSubnetVid != null && !InventoryUtils.is(AwsConstants.TYPE.AWS_SUBNET, targetSubnetVid)) {
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.subnet"));
            }

            if (targetAvailabilityZoneVid != null && !InventoryUtils.is(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, targetAvailabilityZoneVid)) {
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.availability.zone"));
            }

            // A blank key pair skips the check, while for the other targets only null skips it.
            if (StringUtils.isNotBlank(targetKeyPairVid) && !InventoryUtils.is(AwsConstants.TYPE.AWS_KEY_PAIR, targetKeyPairVid)) {
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.key.pair"));
            }

            // Appended after the region in the same order as rawTargets; null VPC, subnet and zone
            // values stay null.
            vidList.add(targetVpcVid);
            vidList.add(targetSubnetVid);
            vidList.add(targetAvailabilityZoneVid);
            vidList.add(targetSecurityGroupVids);
            // Only the key pair is normalized: null becomes an empty string.
            vidList.add(targetKeyPairVid == null ? "" : targetKeyPairVid);
        }
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // Each of the four site recovery methods passes its call to the operation chosen by the
        // action's type; an unsupported type throws before any work is done.
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    /**
     * Start and stop instance actions share one operation, and failover and failback each have
     * their own; any other type throws FeatureNotSupportedException with the type in the message.
     */
    private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {
        switch (type) {
            case AWS_START_INSTANCE:
            case AWS_STOP_INSTANCE:
                return manageSiteRecoveryStartStopVmActionDetailsOperation;
            case AWS_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;
            case AWS_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
