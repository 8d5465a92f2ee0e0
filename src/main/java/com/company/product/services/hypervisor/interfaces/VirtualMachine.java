/*
 * A virtual machine as a source item. It carries a summary, savepoints, disks, volumes, NICs,
 * licensing and replication state.
 */
package com.company.product.services.hypervisor.interfaces;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface VirtualMachine extends VmSummaryProvider, SourceItem, HasSavepoints {
    /**
     * Attribute names for the VM's tags, size, memory, cores, power, IP, replica flags and
     * replication state, kept as shared string constants.
     */
    String TAGS_ATTRIBUTE = "tags";
    String SIZE_ATTRIBUTE = "size";
    String MEMORY_SIZE_ATTRIBUTE = "memorySize";
    String CORE_COUNT_ATTRIBUTE = "coreCount";
    String POWER_STATE_ATTRIBUTE = "powerState";
    String IP_ADDRESS_ATTRIBUTE = "ipAddress";
    String IS_REPLICA_ATTRIBUTE = "isReplica";
    String IS_REALTIME_REPLICATION_REPLICA_ATTRIBUTE = "isRealtimeReplicationReplica";
    String REPLICATION_STATE_ATTRIBUTE = "replicationState";

    /**
     * Replication state, readable and settable through getReplicationState and
     * setReplicationState.
     */
    enum REPLICATION_STATE {
        NORMAL,
        FAILOVER,
        UNKNOWN
    }

    enum OS_TYPE {WINDOWS, LINUX, UNKNOWN}


    VirtualHost getHost();
    List<? extends VmVirtualDisk> getVirtualDisks();
    List<? extends Volume> getVirtualVolumes();
    List<? extends VmVirtualNic> getVirtualNics();
    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();
    String getPluginIdentifier();
    List<String> getIpAddresses();
    DateTime getUpdated();
    DateTime getAdded();
    OS_TYPE getOsType();
    boolean isWindowsPlatform();
    REPLICATION_STATE getReplicationState();
    void setReplicationState(REPLICATION_STATE replicationState);
    boolean isReplica();
    boolean isPoweredOn();
    Boolean getCbtEnabled();
    boolean supportsCbt();

    /**
     * Unless overridden, a VM is neither a template nor clustered.
     */
    default boolean isVmTemplate() {
        return false;
    }

    default boolean isClustered() {
        return false;
    }
}
