/*
 * Liquibase custom change that copies per-VM target settings from three legacy tables (replica,
 * recovery and backup infos) into rows of JobObjects and JobObjectComponentMappings. execute
 * converts the three tables in a fixed order on one raw JDBC connection, and each converter
 * follows the same path for every legacy row. It finds the owning JobProperties row through a join
 * table and resolves the job ID with getJobId. It then builds "vid" strings with
 * InventoryTypeService.toVid and inserts a JobObject. Finally it reads the row's disk and NIC
 * mappings as (source, target, current target) triplets, and createMappings writes one mapping row
 * per triplet, linked by the JobObject's generated key.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * The helpers log, exception, wrapValue and getJobId are neither declared nor statically imported
 * here, so they are inherited from AbstractCustom6_0TaskChange. Most values are formatted straight
 * into the SQL text through wrapValue. Only the names and the customState bytes are bound as
 * statement parameters.
 */
public class ConvertJobSourceObjectInfoToNewFormat
        extends AbstractCustom6_0TaskChange {

    /**
     * Only the ordinals of these constants reach the database, as the JobObjects.NextRunAction
     * integer: DELETE_KEEP_TARGET 0, DELETE_REMOVE_TARGET 1, FORGET_KEEP_TARGET 2,
     * FORGET_REMOVE_TARGET 3. Reordering or inserting constants would change the numbers written
     * by this change.
     */
    enum NEXT_RUN_ACTION {
        DELETE_KEEP_TARGET,
        DELETE_REMOVE_TARGET,
        FORGET_KEEP_TARGET,
        FORGET_REMOVE_TARGET
    }

    /**
     * Decodes the legacy integer MappingType column by position through values(): 0 is SKIP and 1
     * is NORMAL. Any other stored number makes the array lookup in readDiskMappings throw
     * ArrayIndexOutOfBoundsException, so the order of these constants must not change.
     */
    private enum OLD_DISK_MAPPING_TYPE {
        SKIP,
        NORMAL
    }

    @Override
    public void execute(final Database database)
            throws CustomChangeException {
        try {
            // The converters issue plain JDBC statements, so the Liquibase connection wrapper is
            // unwrapped once and the same Connection is shared by every converter and helper
            // below.
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // Replica, recovery and backup infos are converted one after another, and a failure in
            // one table stops the remaining ones. Each call passes the legacy info table and the
            // join table that links its rows to JobProperties.
            convertReplicationTargetInfo(conn, "vmware_JobReplicaInfos", "vmware_JobToReplicaInfos");
            convertRecoveryTargetInfo(conn, "vmware_JobRecoveryInfos", "vmware_JobToRecoveryInfos");
            convertBackupTargetInfo(conn, "vmware_JobBackupInfos", "vmware_JobToBackupInfos");
        } catch (Exception failure) {
            // Every failure, SQL or otherwise, reaches Liquibase as a CustomChangeException, so
            // Liquibase sees the change as failed.
            throw new CustomChangeException(failure);
        }
    }

    /**
     * Converts every row of the replica info table into one JobObject with its disk and NIC
     * component mappings. The column positions read below follow the select list: 1 Id, 2
     * forceInitialRunIfNoReplica, 3 Name, 4 NameCurrent, 5 ReplicaVmId, 6 TargetVid, 7
     * TargetVidCurrent, 8 ConfigStorageVid, 9 ConfigStorageVidCurrent, 10 Position, 11
     * DoKeepOnRemove, 12 SourceParentId, 13 SourceVmId, 14 customState.
     */
    private void convertReplicationTargetInfo(Connection conn, String table, String parentChildTable)
            throws SQLException, CustomChangeException {
        try (
                CallableStatement call = conn.prepareCall(MessageFormat.format(
                        "select Id, forceInitialRunIfNoReplica, Name, NameCurrent, " +
                                "ReplicaVmId, TargetVid, TargetVidCurrent, " +
                                "ConfigStorageVid, ConfigStorageVidCurrent, " +
                                "Position, DoKeepOnRemove, SourceParentId, SourceVmId, customState " +
                                "from {0}",
                        table));
        ) {

            // execute returns true only when the first result is a result set. Otherwise the loop
            // is skipped, and the table counts as having no candidates.
            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                final ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    // ResultSet.getLong returns 0 for SQL NULL. Throughout this class 0 therefore
                    // stands for "no reference", and every ID below is checked against 0 rather
                    // than null.
                    final Long vmriId = rs.getLong(1);   // ID of the VirtualMachineReplicaInfo
                    log("processing VirtualMachineReplicaInfo with ID: " + vmriId);
                    final Long jobId;
                    try (
                            // get parent JobProperties ID
                            CallableStatement callJobProps = conn.prepareCall(MessageFormat.format(
                                    "select id from {0} where REPLICAS_ID={1}",
                                    parentChildTable, wrapValue(vmriId)));
                    ) {
                        // Only the first matching join-table row is read. If a replica info were
                        // linked to several JobProperties, the later links would be ignored.
                        callJobProps.execute();
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        long jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        // An ID of 0 here means the join-table column held NULL or a zero value,
                        // and neither can be a valid parent.
                        if (jobPropertiesId == 0) {
                            exception("Wrong JobProperties reference ID");
                        }

                        // moving to job objects
                        jobId = getJobId(conn, jobPropertiesId);
                    }

                    // convert
                    final String forceInitialRunIfNoReplicaRaw = rs.getString(2);
                    // The boolean columns are read as strings and parsed with Boolean.valueOf,
                    // which yields true only for "true" in any letter case. For example, a stored
                    // "1" becomes false, while a NULL column keeps the value null so the derived
                    // action can stay unset.
                    final String doKeepOnRemoveRaw = rs.getString(11);

                    final String name = rs.getString(3);
                    final String nameCurrent = rs.getString(4);
                    final String targetLuVid = rs.getString(6);
                    final String targetLuVidCurrent = rs.getString(7);
                    final String configStorageVid = rs.getString(8);
                    final String configStorageVidCurrent = rs.getString(9);
                    // ReplicaVmId is the VM that becomes the JobObject's TargetVid. The TargetVid
                    // and TargetVidCurrent columns of the legacy row go to TargetLuVid and
                    // TargetLuCurrentVid instead.
                    final Long replicaVmId = rs.getLong(5);
                    final Long sourceParentId = rs.getLong(12);
                    final Long sourceVmId = rs.getLong(13);
                    final Integer position = rs.getInt(10);
                    final byte[] customState = rs.getBytes(14);

                    // A SourceVmId of 0 (NULL) leaves sourceVid null, which is reported below as
                    // an undeterminable source. Otherwise, VM ID 17 becomes the VM-type vid for
                    // 17.
                    final String sourceVid = sourceVmId == 0 ?
                            null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    // Replica infos carry no savepoint, so SavepointVid is written as null.
                    final String savepointVid = null;
                    final String targetVid = replicaVmId == 0 ?
                            null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, replicaVmId);
                    // SourceParentId is kept as the raw number, not converted to a vid, and 0 is
                    // stored as null.
                    final Long targetParentVid = sourceParentId == 0 ? null : sourceParentId;
                    final Boolean forceInitialRunIfNoReplica = forceInitialRunIfNoReplicaRaw == null ?
                            null : Boolean.valueOf(forceInitialRunIfNoReplicaRaw);
                    final Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ?
                            null : Boolean.valueOf(doKeepOnRemoveRaw);
                    // DoKeepOnRemove decides the next-run action. "true" gives DELETE_KEEP_TARGET
                    // (0), any other non-null text gives DELETE_REMOVE_TARGET (1), and NULL leaves
                    // NextRunAction null.
                    final Integer action = doKeepOnRemove == null ?
                            null : (doKeepOnRemove.booleanValue() ?
                            NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal() :
                            NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal());
                    // Bit 0 of Flags records forceInitialRunIfNoReplica. A stored "true" gives
                    // Flags 1, while false, any other text or NULL gives 0.
                    final Long flags =
                            0L |
                                    (forceInitialRunIfNoReplica != null && forceInitialRunIfNoReplica ? 1L : 0L);

                    if (sourceVid == null) {
                        exception("Cannot determine source object");
                    }
                    Long jobObjectId = null;
                    String dump;

                    // creating JobObject
                    try (
                            PreparedStatement call1 = conn.prepareStatement(MessageFormat.format(
                                    "insert into {0} " +
                                            "(SourceParentId, Position, " +
                                            "SourceVid, SavepointVid, TargetVid, TargetLuVid, TargetLuCurrentVid, " +
                                            "TargetStorageVid, TargetStorageCurrentVid, " +
                                            "TargetName, TargetCurrentName, " +
                                            "customState, " +
                                            "NextRunAction, Flags, JobId) " +
                                            "values({1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, ?, ?, ?, {10}, {11}, {12})",
                                    "JobObjects",
                                    wrapValue(targetParentVid), wrapValue(position),
                                    wrapValue(sourceVid), wrapValue(savepointVid), wrapValue(targetVid),
                                    wrapValue(targetLuVid), wrapValue(targetLuVidCurrent),
                                    wrapValue(configStorageVid), wrapValue(configStorageVidCurrent),
                                    wrapValue(action), wrapValue(flags),
                                    wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);
                    ) {
                        // The three ? placeholders are TargetName, TargetCurrentName and
                        // customState. Binding them keeps arbitrary name text and the binary state
                        // out of the formatted SQL string.
                        call1.setString(1, name);
                        call1.setString(2, nameCurrent);
                        call1.setBytes(3, customState);
                        // The statement text is captured before execution so that it can be logged
                        // after the statement is closed. Its content depends on the JDBC driver's
                        // toString.
                        dump = call1.toString();

                        call1.execute();

                        // The new JobObject's ID is available only because the statement was
                        // prepared with RETURN_GENERATED_KEYS, and it is the foreign key of every
                        // mapping row created below.
                        final ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }

                        // A key of 0 is treated like a missing key, in line with the
                        // 0-means-absent convention of getLong.
                        if (jobObjectId == null || 0 == jobObjectId.longValue()) {
                            exception("Cannot find the ID of the created JobObject");
                        }
                    } // end of creating JobObject
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})",
                            dump));

                    // Disk mapping
                    final List<Triplet<String, String, String>> triplets = readDiskMappings(conn, vmriId, "vmware_ReplicaInfoToDiskMapping", "VirtualMachineReplicaInfoId", true);
                    // Replica mode (true) reads the extra current datastore columns and builds
                    // disk sources with the VMWARE_VDISK type.
                    createMappings(conn, jobObjectId, triplets);

                    // Nic mapping
                    final List<Triplet<String, String, String>> triplets1 = readNicMappings(conn, vmriId, "vmware_ReplicaInfoToNicMapping", "VirtualMachineReplicaInfoId", true);
                    // Replica mode also reads NetworkIdCurrentId, so the current network can
                    // differ from the target network.
                    createMappings(conn, jobObjectId, triplets1);
                    // Counts converted rows only for the "nothing to update" log message below.
                    count++;
                } // end of loop
            }

            if (count == 0) {
                log("no Replication JobObject candidates, nothing to update.");
            }
        }
    }

    /**
     * Converts the recovery info table in the same way as the replica converter, but with other
     * columns. The select positions are 1 Id, 2 Name, 3 ReplicaVmId, 4 TargetVid, 5
     * TargetVidCurrent, 6 ConfigStorageVid, 7 ConfigStorageVidCurrent, 8 Position, 9
     * DoKeepOnRemove, 10 SourceParentId, 11 SourceVmId, 12 customState, 13 SourceBoId, 14
     * SavepointId, 15 savepointName.
     */
    private void convertRecoveryTargetInfo(Connection conn, String table, String parentChildTable)
            throws SQLException, CustomChangeException {

        try (
                CallableStatement call = conn.prepareCall(MessageFormat.format(
                        "select Id, Name, " +
                                "ReplicaVmId, TargetVid, TargetVidCurrent, " +
                                "ConfigStorageVid, ConfigStorageVidCurrent, " +
                                "Position, DoKeepOnRemove, " +
                                "SourceParentId, SourceVmId, customState, " +
                                "SourceBoId, SavepointId, savepointName " +
                                "from {0}",
                        table));
        ) {

            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                final ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    // A getLong result of 0 here means NULL, and 0 is treated as an absent
                    // reference for every ID read from this row.
                    final long vmriId = rs.getLong(1);   // ID of the VirtualMachineRecoveryInfo
                    log("processing VirtualMachineRecoveryInfo with ID: " + vmriId);
                    final Long jobPropertiesId;
                    try (
                            // get parent JobProperties ID
                            CallableStatement callJobProps = conn.prepareCall(MessageFormat.format(
                                    "select id from {0} where RECOVERIES_ID={1}",
                                    parentChildTable, wrapValue(vmriId)));
                    ) {
                        // As with replicas, only the first linked JobProperties row is used, and
                        // an ID of 0 is reported as a wrong reference.
                        callJobProps.execute();
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        if (jobPropertiesId == 0L) {
                            exception("Wrong JobProperties reference ID");
                        }
                    }

                    // moving to job objects
                    final Long jobId = getJobId(conn, jobPropertiesId);

                    // convert
                    final String doKeepOnRemoveRaw = rs.getString(9);

                    final String name = rs.getString(2);
                    // The recovery table has no separate current name, so TargetCurrentName
                    // repeats TargetName.
                    final String nameCurrent = name;
                    final String targetLuVid = rs.getString(4);
                    final String targetLuVidCurrent = rs.getString(5);
                    final String configStorageVid = rs.getString(6);
                    final String configStorageVidCurrent = rs.getString(7);
                    final Long replicaVmId = rs.getLong(3);
                    final Long sourceParentId = rs.getLong(10);
                    final Long sourceVmId = rs.getLong(11);
                    final Long sourceBoId = rs.getLong(13);
                    final Long sourceSpId = rs.getLong(14);
                    final Integer position = rs.getInt(8);
                    final byte[] customState = rs.getBytes(12);

                    // The source is resolved in order: a non-zero SourceVmId gives a VM vid, else
                    // a non-zero SourceBoId gives a backup-object vid, else null. For example,
                    // SourceVmId 0 and SourceBoId 42 give the BACKUP_OBJECT vid of 42.
                    final String sourceVid = sourceVmId == 0L ?
                            (sourceBoId == 0L ? null : InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, sourceBoId)) :
                            InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    // Both 0 (NULL) and -1 count as "no savepoint". Any other ID, for example 8,
                    // becomes the SAVEPOINT vid of 8.
                    final String savepointVid = (sourceSpId == 0L || sourceSpId == -1L) ?
                            null : InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, sourceSpId);
                    final String targetVid = replicaVmId == 0L ?
                            null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, replicaVmId);

                    // As for replicas, the raw parent number is stored, with 0 mapped to null.
                    final Long targetParentVid = sourceParentId == 0 ? null : sourceParentId;
                    final Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ?
                            null : Boolean.valueOf(doKeepOnRemoveRaw);
                    // The same DoKeepOnRemove mapping as for replicas: "true" gives 0, other
                    // non-null text gives 1, and NULL gives null.
                    final Integer action = doKeepOnRemove == null ?
                            null : (doKeepOnRemove.booleanValue() ?
                            NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal() :
                            NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal());
                    // Recovery infos have no force-initial-run column, so no flag bits are set.
                    final Long flags =
                            0L;

                    if (sourceVid == null) {
                        exception("Cannot determine source object");
                    }
                    Long jobObjectId = null;
                    String dump;

                    // creating JobObject
                    try (
                            PreparedStatement call1 = conn.prepareStatement(MessageFormat.format(
                                    "insert into {0} " +
                                            "(SourceParentId, Position, " +
                                            "SourceVid, SavepointVid, TargetVid, TargetLuVid, TargetLuCurrentVid, " +
                                            "TargetStorageVid, TargetStorageCurrentVid, " +
                                            "TargetName, TargetCurrentName, " +
                                            "customState, " +
                                            "NextRunAction, Flags, JobId) " +
                                            "values({1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, ?, ?, ?, {10}, {11}, {12})",
                                    "JobObjects",
                                    wrapValue(targetParentVid), wrapValue(position),
                                    wrapValue(sourceVid), wrapValue(savepointVid), wrapValue(targetVid),
                                    wrapValue(targetLuVid), wrapValue(targetLuVidCurrent),
                                    wrapValue(configStorageVid), wrapValue(configStorageVidCurrent),
                                    wrapValue(action), wrapValue(flags),
                                    wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);
                    ) {
                        call1.setString(1, name);
                        call1.setString(2, nameCurrent);
                        call1.setBytes(3, customState);
                        // Captured before execution so that the logged text shows the statement as
                        // bound.
                        dump = call1.toString();

                        call1.execute();

                        final ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }

                        // A missing or zero generated key is treated as a failed insert.
                        if (jobObjectId == null || 0L == jobObjectId) {
                            exception("Cannot find the ID of the created JobObject");
                        }
                    } // end of creating JobObject
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})",
                            dump));

                    // Disk mapping
                    final List<Triplet<String, String, String>> triplets =
                            readDiskMappings(conn, vmriId,
                                    "vmware_RecoveryInfoToDiskMapping",
                                    "VirtualMachineRecoveryInfoId",
                                    false
                            );
                    // Non-replica mode (false) builds disk sources with the SAVEPOINT_DISK type
                    // and copies the target datastore into the current slot, because the recovery
                    // mapping table has no current columns.
                    createMappings(conn, jobObjectId, triplets);

                    // Nic mapping
                    final List<Triplet<String, String, String>> triplets1 =
                            readNicMappings(conn, vmriId,
                                    "vmware_RecoveryInfoToNicMapping",
                                    "VirtualMachineRecoveryInfoId",
                                    false
                            );
                    // NIC sources use the SAVEPOINT_NIC type, and the current network equals the
                    // target network.
                    createMappings(conn, jobObjectId, triplets1);
                    // Feeds only the "no Recovery JobObject candidates" log message.
                    count++;
                } // end of loop
            }

            if (count == 0) {
                log("no Recovery JobObject candidates, nothing to update.");
            }
        }
    }

    /**
     * Converts backup infos. These have no LU or config storage columns, so the insert differs
     * from the other two converters. The select positions are 1 Id, 2 Position, 3 DoKeepOnRemove,
     * 4 SourceParentId, 5 SourceVmId, 6 customState, 7 BackupName, 8 BackupRepositoryId, 9
     * BackupRepositoryCurrentId, 10 doRemoveBackup, 11 BackupVmId.
     */
    private void convertBackupTargetInfo(final Connection conn, final String table, final String parentChildTable)
            throws SQLException, CustomChangeException {
        // vmware_JobBackupInfos
        try (
                CallableStatement call = conn.prepareCall(MessageFormat.format(
                        "select Id, Position, DoKeepOnRemove, SourceParentId, SourceVmId, customState, " +
                                "BackupName, BackupRepositoryId, BackupRepositoryCurrentId, doRemoveBackup, BackupVmId " +
                                "from {0}",
                        table));
        ) {
            // The backup table is skipped when execute reports no result set, and that case is
            // logged as having no candidates.
            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                final ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    final long vmriId = rs.getLong(1);   // ID of the VirtualMachineBackupInfo
                    log("processing VirtualMachineBackupInfo with ID: " + vmriId);
                    final Long jobPropertiesId;
                    try (
                            // get parent JobProperties ID
                            CallableStatement callJobProps = conn.prepareCall(MessageFormat.format(
                                    "select id from {0} where BACKUPS_ID={1}",
                                    parentChildTable, wrapValue(vmriId)));
                    ) {
                        // Resolves the owning JobProperties through the BACKUPS_ID column of the
                        // join table, reading only the first match.
                        callJobProps.execute();
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        if (jobPropertiesId == 0L) {
                            exception("Wrong JobProperties reference ID");
                        }
                    }

                    // moving to job objects
                    final Long jobId = getJobId(conn, jobPropertiesId);

                    // convert
                    final String doKeepOnRemoveRaw = rs.getString(3);
                    // doRemoveBackup is parsed like DoKeepOnRemove and is consulted only when
                    // DoKeepOnRemove is NULL.
                    final String doRemoveBackupRaw = rs.getString(10);

                    final String backupName = rs.getString(7);
                    Long sourceParentId = rs.getLong(4);
                    Long sourceVmId = rs.getLong(5);
                    Long repoId = rs.getLong(8);
                    Long repoCurrentId = rs.getLong(9);
                    // BackupVmId names the backup object that becomes the JobObject's TargetVid,
                    // and 0 (NULL) leaves TargetVid null.
                    Long targetBoId = rs.getLong(11);

                    final Integer position = rs.getInt(2);
                    final byte[] customState = rs.getBytes(6);

                    // Unlike the other converters, the source vid is built without a zero check on
                    // SourceVmId.
                    final String sourceVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    final String savepointVid = null;
                    final String targetVid = targetBoId == 0L ?
                            null : InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, targetBoId);
                    // Both repository IDs become BACKUP_REPOSITORY vids and fill the TargetStorage
                    // columns. The first one is also passed on as the target of every used disk.
                    final String targetStorageVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, repoId);
                    final String targetStorageCurrentVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, repoCurrentId);

                    // The raw parent number is stored, with 0 mapped to null.
                    final Long targetParentVid = sourceParentId == 0 ? null : sourceParentId;
                    final Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ?
                            null : Boolean.valueOf(doKeepOnRemoveRaw);
                    final Boolean doRemoveBackup = doRemoveBackupRaw == null ?
                            null : Boolean.valueOf(doRemoveBackupRaw);
                    // DoKeepOnRemove wins when it is set: "true" gives DELETE_KEEP_TARGET (0) and
                    // other text gives DELETE_REMOVE_TARGET (1). When it is NULL, doRemoveBackup
                    // decides: "true" gives FORGET_REMOVE_TARGET (3) and other text gives
                    // FORGET_KEEP_TARGET (2). Both NULL leave NextRunAction null.
                    final Integer action = doKeepOnRemove == null ?
                            (doRemoveBackup == null ? null : (doRemoveBackup.booleanValue() ?
                                    NEXT_RUN_ACTION.FORGET_REMOVE_TARGET.ordinal() :
                                    NEXT_RUN_ACTION.FORGET_KEEP_TARGET.ordinal())) :
                            (doKeepOnRemove.booleanValue() ?
                                    NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal() :
                                    NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal());
                    // Backup infos have no force-initial-run column, so Flags stays 0.
                    final Long flags =
                            0L;

                    if (sourceVid == null) {
                        exception("Cannot determine source object");
                    }

                    // creating JobObject
                    Long jobObjectId = null;
                    // Set only inside the try block, and used afterwards by the log message.
                    String dump = null;
                    // TargetLuVid and TargetLuCurrentVid are written as literal nulls, which is
                    // why the placeholder numbering here stops at {10} rather than {12}.
                    try (
                            PreparedStatement call1 = conn.prepareStatement(MessageFormat.format(
                                    "insert into {0} " +
                                            "(SourceParentId, Position, " +
                                            "SourceVid, SavepointVid, TargetVid, TargetLuVid, TargetLuCurrentVid, " +
                                            "TargetStorageVid, TargetStorageCurrentVid, " +
                                            "TargetName, TargetCurrentName, " +
                                            "customState, " +
                                            "NextRunAction, Flags, JobId) " +
                                            "values({1}, {2}, {3}, {4}, {5}, null, null, {6}, {7}, ?, ?, ?, {8}, {9}, {10})",
                                    "JobObjects",
                                    wrapValue(targetParentVid), wrapValue(position),
                                    wrapValue(sourceVid), wrapValue(savepointVid), wrapValue(targetVid),
                                    wrapValue(targetStorageVid), wrapValue(targetStorageCurrentVid),
                                    wrapValue(action), wrapValue(flags),
                                    wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);
                    ) {
                        // The backup name fills both TargetName and TargetCurrentName, since the
                        // legacy table holds only one name.
                        call1.setString(1, backupName);
                        call1.setString(2, backupName);
                        call1.setBytes(3, customState);
                        // Captured before execution so that the statement can be logged once it is
                        // closed.
                        dump = call1.toString();

                        call1.execute();

                        // The generated JobObject ID links the disk mappings created below.
                        final ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }

                        // A missing or zero key is treated as a failed insert.
                        if (jobObjectId == null || 0L == jobObjectId) {
                            exception("Cannot find the ID of the created JobObject");
                        }

                    } // end of creating JobObject
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})",
                            dump));

                    // Disk mapping
                    final List<Triplet<String, String, String>> triplets =
                            readBackupDiskMappings(conn, vmriId,
                                    "vmware_BackupInfoToDiskMapping",
                                    "VirtualMachineBackupInfoId",
                                    targetStorageVid
                            );
                    // Only disk mappings are migrated for backups, and no NIC mapping table is
                    // read.
                    createMappings(conn, jobObjectId, triplets);

                    // Used only for the "no Backup JobObject candidates" log message.
                    count++;
                } // end of loop
            }

            if (count == 0) {
                log("no Backup JobObject candidates, nothing to update.");
            }

        }

    }

    /**
     * Reads all disk mappings of one legacy info row as (source disk vid, target vid, current
     * target vid) triplets. A null target marks a skipped disk. The returned list is empty when
     * the row has no mappings.
     */
    private List<Triplet<String, String, String>> readDiskMappings(final Connection conn, final Long parentId,
                                                                   final String tableName, final String parentColumn,
                                                                   final boolean isReplicaMapping)
            throws SQLException, CustomChangeException {

        // The two current-datastore columns exist only in the replica mapping table, so they are
        // appended to the select list only in replica mode.
        try (
                CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format("select MappingType, DiskId, DatastoreId, DatastoreClusterId" +
                                (isReplicaMapping ? ", DatastoreCurrentId, DatastoreClusterCurrentId" : "") +
                                " from {0} where {1}={2}",
                        tableName, parentColumn, wrapValue(parentId)));
        ) {
            // This select must produce a result set. A false return from execute, or a null result
            // set, is reported through exception.
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }

            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }

            final ResultSet mappingRs = callTargetInfo.getResultSet();
            // The initial capacity is only a sizing hint, and the list grows to hold every mapping
            // row.
            final List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                // MappingType holds the ordinal of OLD_DISK_MAPPING_TYPE, so 0 selects SKIP and 1
                // selects NORMAL.
                final OLD_DISK_MAPPING_TYPE type = OLD_DISK_MAPPING_TYPE.values()[mappingRs.getInt(1)];

                final Long diskId = mappingRs.getLong(2);

                final Long datastoreId = mappingRs.getLong(3);
                final Long datastoreClusterId = mappingRs.getLong(4);

                // Outside replica mode there are no current columns, so the current datastore and
                // cluster copy the target ones.
                final Long datastoreCurrentId = isReplicaMapping ? mappingRs.getLong(5) : datastoreId;
                final Long datastoreClusterCurrentId = isReplicaMapping ? mappingRs.getLong(6) : datastoreClusterId;

                // The same disk ID is turned into a live virtual-disk vid for replicas and into a
                // savepoint-disk vid for recoveries.
                final String sourceVid = InventoryTypeService.toVid(
                        isReplicaMapping ? VmwareConstants.TYPE.VMWARE_VDISK : ResourceConstants.TYPE.SAVEPOINT_DISK,
                        diskId
                );

                final Triplet<String, String, String> mapping;
                switch (type) {

                    case NORMAL:
                        // The target DatastoreId alone decides between datastore and
                        // datastore-cluster vids, for both the target and the current slot. For
                        // example, DatastoreId 0 with ClusterId 7 and ClusterCurrentId 9 yields
                        // the cluster vids of 7 and 9.
                        final boolean datastoreMode = datastoreId != 0;
                        mapping = new ImmutableTriplet<>(
                                sourceVid,
                                InventoryTypeService.toVid(
                                        datastoreMode ? VmwareConstants.TYPE.VMWARE_DATASTORE : VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER,
                                        datastoreMode ? datastoreId : datastoreClusterId
                                ),
                                InventoryTypeService.toVid(
                                        datastoreMode ? VmwareConstants.TYPE.VMWARE_DATASTORE : VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER,
                                        datastoreMode ? datastoreCurrentId : datastoreClusterCurrentId
                                )
                        );
                        break;
                    // A skipped disk keeps its source vid with both targets null, which
                    // createMappings turns into SKIP for Type and TypeCurrent.
                    case SKIP:
                    default:
                        mapping = new ImmutableTriplet<>(
                                sourceVid,
                                null,
                                null
                        );
                }
                list.add(mapping);
            }
            return list;
        }
    }

    /**
     * Reads all NIC mappings of one legacy info row as (NIC vid, target network vid, current
     * network vid) triplets. Replica mode adds the current network column and uses the VMWARE_VNIC
     * type, while recoveries use SAVEPOINT_NIC.
     */
    private List<Triplet<String, String, String>> readNicMappings(Connection conn, Long parentId, String tableName,
                                                                  String parentColumn, boolean isReplicaMapping)
            throws SQLException, CustomChangeException {
        try (
                CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format("select NicId, NetworkId" +
                                (isReplicaMapping ? ", NetworkIdCurrentId" : "") +
                                " from {0} where {1}={2}",
                        tableName, parentColumn, wrapValue(parentId)));
        ) {
            // A false return from execute or a null result set is reported as a load failure for
            // the table.
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }

            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }

            final ResultSet mappingRs = callTargetInfo.getResultSet();
            final List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                final Long nicId = mappingRs.getLong(1);
                final Long networkId = mappingRs.getLong(2);
                // Without a current column the current network copies the target network, so
                // recovery NICs get matching Type and TypeCurrent.
                final Long networkCurrentId = isReplicaMapping ? mappingRs.getLong(3) : networkId;

                final Triplet<String, String, String> mapping =
                        new ImmutableTriplet<>(
                                InventoryTypeService.toVid(isReplicaMapping ?
                                        VmwareConstants.TYPE.VMWARE_VNIC : ResourceConstants.TYPE.SAVEPOINT_NIC,
                                        nicId),
                                networkId == 0L ? null :
                                        InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_NETWORK, networkId),
                                networkId == 0L || networkCurrentId == 0L ? null :
                                        InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_NETWORK, networkCurrentId)
                        );
                list.add(mapping);
            }
            return list;
        }
    }

    /**
     * Reads the disk selections of one backup info row. A selected disk targets the job's backup
     * repository instead of a datastore, and the repository vid is supplied by the caller.
     */
    private List<Triplet<String, String, String>> readBackupDiskMappings(Connection conn, Long parentId,
                                                                         String tableName, String parentColumn, String targetStorageVid)
            throws SQLException, CustomChangeException
    {
        try (
                CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format("select DiskId, Use, UseCurrent from {0} where {1}={2}",
                        tableName, parentColumn, wrapValue(parentId)));
        ) {
            // The select must yield a result set, otherwise a load failure for the table is
            // reported.
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }

            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }

            final ResultSet mappingRs = callTargetInfo.getResultSet();
            final List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                final Long diskId = mappingRs.getLong(1);
                // getBoolean returns false for SQL NULL, so an unset Use or UseCurrent counts as
                // not used and never unboxes a null.
                final Boolean use = mappingRs.getBoolean(2);
                final Boolean useCurrent = mappingRs.getBoolean(3);

                final String sourceVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_VDISK, diskId);
                // For example, Use true and UseCurrent false give (disk vid, repository vid,
                // null), which createMappings stores as Type NORMAL and TypeCurrent SKIP.
                list.add(
                        new ImmutableTriplet<>(
                                sourceVid,
                                use.booleanValue() ? targetStorageVid : null,
                                useCurrent.booleanValue() ? targetStorageVid : null
                        )
                );
            }
            return list;
        }
    }

    /**
     * Inserts one JobObjectComponentMappings row per triplet, in list order, all linked to the
     * given JobObject. An empty list writes nothing. Each statement is opened and closed within
     * its own iteration.
     */
    private void createMappings(final Connection conn, final Long jobObjectId,
                                List<Triplet<String, String, String>> mappings)
            throws SQLException {

        // The triplet's first value is the source, the second the target and the third the current
        // target. Type and TypeCurrent are derived from whether the target and the current target
        // are null: null gives the SKIP ordinal of ComponentMapping.MAPPING_TYPE, and any value
        // gives the NORMAL ordinal.
        for (Triplet<String, String, String> mapping : mappings) {
            try (
                    CallableStatement call2 = conn.prepareCall(MessageFormat.format(
                            "insert into {0} (JobObjectId, SourceVid, TargetVid, TargetCurrentVid, Type, TypeCurrent) " +
                                    "values({1}, {2}, {3}, {4}, {5}, {6})",
                            "JobObjectComponentMappings",
                            wrapValue(jobObjectId), wrapValue(mapping.getOne()),
                            wrapValue(mapping.getTwo()), wrapValue(mapping.getThree()),
                            wrapValue(mapping.getTwo() == null ?
                                    ComponentMapping.MAPPING_TYPE.SKIP.ordinal() :
                                    ComponentMapping.MAPPING_TYPE.NORMAL.ordinal()),
                            wrapValue(mapping.getThree() == null ?
                                    ComponentMapping.MAPPING_TYPE.SKIP.ordinal() :
                                    ComponentMapping.MAPPING_TYPE.NORMAL.ordinal())
                    ));
            ) {
                // The statement text is captured before execution so that the same SQL that ran
                // can be logged afterwards.
                String dump = call2.toString();
                call2.execute();
                log(MessageFormat.format("ComponentMappings created: {0})",
                        dump));
            }
        }

    }



}
