/*
 * Mutable failover job description filled through chained setters: source host and VM, the
 * savepoint or real-time point to use, the target name and network mapping, and journal details
 * for real-time failover.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Recovers (fails over) a VMware VM from a replica savepoint or a real-time recovery point.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private TransporterHostInfo sourceTransporter;
    private VmwareHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private String sourceSavepointIdentifier;
    private String lastSavepointUuid;
    private String targetVmName;
    private VmRecoveryMappingInfo mappingInfo;
    /**
     * Primitive flags default to false, unlike the Boolean powerVmOn and generateMac of the backup
     * recovery job.
     */
    private boolean powerVmOn;
    private boolean generateMac;
    private boolean realtimeReplicaFailover;
    private boolean removeJournalDisks;
    /**
     * Endpoint of the journal service, used with journalExtentId and journalExtentTime.
     */
    private RealtimeReplicationHostInfo journalServiceHostInfo;
    private String journalExtentId;
    private Long journalExtentTime;
    /**
     * journalExtentTime and selectedTime are boxed Longs, null until set.
     */
    private Long selectedTime;
    /**
     * Lock object carried with the job for the target transporter.
     */
    private Lock targetTransporterLock;
    private byte[] customState;
}
