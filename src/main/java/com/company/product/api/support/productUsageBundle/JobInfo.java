/*
 * Job figures for the usage bundle, with two kinds of number side by side. Some count how many
 * jobs of each kind exist, such as noOfVMwareBackupJobs, and others count how many sockets, VMs,
 * instances or mailbox and site items those jobs cover, such as noOfSocketsInVMwareBackupJobs.
 * Every field is a long that defaults to 0, so a kind that was never counted reads the same as a
 * kind with no jobs.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Jobs and what they protect, by kind.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobInfo {
    /**
     * Lombok copies each field's spelling into its accessor, so this one is
     * getNoOfAmazonEC2ReplicationJobs while the next is getNoOfAmazonEc2BackupJobs; renaming a
     * field renames the accessor its callers use.
     */
    private long noOfAmazonEC2ReplicationJobs;
    private long noOfAmazonEc2BackupJobs;
    private long noOfBackupJobs;
    private long noOfFileShareBackupJobs;
    private long noOfGroupMailboxesInMS365BackupJobs;
    private long noOfGroupSitesInMS365BackupJobs;
    private long noOfHyperVBackupJobs;
    private long noOfHyperVReplicationJobs;
    private long noOfInstanceInAmazonEC2ReplicationJobs;
    private long noOfInstancesAmazonEc2InBackupJobs;
    private long noOfMS365BackupJobs;
    private long noOfNonPersonalSitesInMS365BackupJobs;
    private long noOfNutanixBackupJobs;
    private long noOfOnedrivesInMS365BackupJobs;
    private long noOfOracleBackupJobs;
    private long noOfOtherMailboxesInMS365BackupJobs;
    private long noOfPersonalSitesInMS365BackupJobs;
    private long noOfPhysicalBackupJobs;
    private long noOfReplicationJobs;
    private long noOfServersInPhysicalBackupJobs;
    private long noOfSiteRecoveryJobs;
    private long noOfSocketsInHyperVReplicationJobs;
    private long noOfSocketsInHypervBackupJobs;
    private long noOfSocketsInNutanixBackupJobs;
    private long noOfSocketsInVMwareBackupJobs;
    private long noOfSocketsInVMwareReplicationJobs;
    private long noOfSocketsInVcloudBackupJobs;
    private long noOfTeamsInMS365BackupJobs;
    private long noOfUserMailboxesInMS365BackupJobs;
    private long noOfVMwareBackupJobs;
    private long noOfVMwareReplicationJobs;
    private long noOfVcloudBackupJobs;
    private long noOfVmsInHyperVReplicationJobs;
    private long noOfVmsInHypervBackupJobs;
    private long noOfVmsInNutanixBackupJobs;
    private long noOfVmsInVMwareReplicationJobs;
    private long noOfVmsInVcloudBackupJobs;
    private long noOfVmsVMwareInBackupJobs;
    private long noOfWorkstationsInPhysicalBackupJobs;
}
