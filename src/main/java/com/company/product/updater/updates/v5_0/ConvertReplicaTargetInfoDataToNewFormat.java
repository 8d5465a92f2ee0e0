/*
 * Fills in VID columns on replica and recovery info rows. execute runs convertTargetInfo over
 * vmware_JobReplicaInfos and then over vmware_JobRecoveryInfos; the flag says whether the table
 * has its own "current" datastore columns. For each row, readTargetLuInfo loads the linked
 * vmware_JobReplicaTargetInfos row and returns the original and current placement VIDs as a pair,
 * and the datastore columns give the config storage VIDs. All four values are written back to the
 * same row. Target info rows are only read here; they are never changed or deleted.
 */
package com.company.product.updater.updates.v5_0;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * <p> Creates VIDs for replica target LUs & storages. </p>
 */
public class ConvertReplicaTargetInfoDataToNewFormat extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // convert target info data for VirtualMachineReplicaInfo
            convertTargetInfo(conn, "vmware_JobReplicaInfos", true);
            // convert target info data for VirtualMachineRecoveryInfo
            convertTargetInfo(conn, "vmware_JobRecoveryInfos", false);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertTargetInfo(Connection conn, String table, boolean isReplicaInfo)
            throws SQLException, CustomChangeException {
            // The two current-datastore columns are selected only for replica infos, so positions
            // 5 and 6 exist only when isReplicaInfo is true; the table name fills the {0}
            // placeholder.
            CallableStatement call = conn.prepareCall(MessageFormat.format(
                    "select Id, TargetInfoId, TargetConfigDatastoreId, TargetConfigDatastoreClusterId" +
                            (isReplicaInfo ? ", TargetConfigDatastoreCurrentId, TargetConfigDatastoreClusterCurrentId" : "") +
                            " from {0}", table));
            boolean hasResult = call.execute();

            // count is declared outside the if, so the "nothing to update" log also fires when no
            // result set comes back.
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();

                while (rs.next()) {
                    // !!! TARGET DATA
                    long vmriId = rs.getLong(1);
                    log("processing " + (isReplicaInfo ? "VirtualMachineReplicaInfo" : "VirtualMachineRecoveryInfo") +
                            " with ID: " + vmriId);

                    // resolve target info LU VID from additional table
                    long targetInfoId = rs.getLong(2);
                    // getLong returns 0 for a NULL TargetInfoId, so a row without a link is
                    // reported here before any lookup.
                    if (0 == targetInfoId) {
                        exception("no target info is present");
                    }
                    Pair<String, String> targetLuVidInfo = readTargetLuInfo(conn, targetInfoId);

                    // resolve storage VID from existing values
                    long targetConfigDatastoreId = rs.getLong(3);
                    long targetConfigDatastoreClusterId = rs.getLong(4);
                    // Recovery tables have no current columns, so the current IDs reuse the
                    // configured ones; for example, a recovery row with datastore 12 gets the same
                    // datastore VID in both ConfigStorageVid and ConfigStorageVidCurrent.
                    long targetConfigDatastoreCurrentId = isReplicaInfo ? rs.getLong(5) : targetConfigDatastoreId;
                    long targetConfigDatastoreClusterCurrentId = isReplicaInfo ? rs.getLong(6) : targetConfigDatastoreClusterId;
                    // determine target config storage VID
                    String configStorageVid = null;
                    String configStorageCurrentVid = null;
                    // As with the current pair below, a datastore wins over a datastore cluster
                    // when both are set.
                    if (0 != targetConfigDatastoreId) {
                        configStorageVid = InventoryTypeService.toVid(
                                VmwareConstants.TYPE.VMWARE_DATASTORE, targetConfigDatastoreId);
                    } else if (0 != targetConfigDatastoreClusterId) {
                        configStorageVid = InventoryTypeService.toVid(
                                VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, targetConfigDatastoreClusterId);
                    } else {
                        exception("no target config storage is present");
                    }

                    if (0 != targetConfigDatastoreCurrentId) {
                        configStorageCurrentVid = InventoryTypeService.toVid(
                                VmwareConstants.TYPE.VMWARE_DATASTORE, targetConfigDatastoreCurrentId);
                    } else if (0 != targetConfigDatastoreClusterCurrentId) {
                        configStorageCurrentVid = InventoryTypeService.toVid(
                                VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, targetConfigDatastoreClusterCurrentId);
                    } else {
                        exception("no target config current storage is present");
                    }

                    // save target LU & target config storage VID
                    CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                            "update {5} set TargetVid={0}, TargetVidCurrent={1}, ConfigStorageVid={2}, ConfigStorageVidCurrent={3} where id={4}",
                            wrapValue(targetLuVidInfo.getOne()),
                            wrapValue(targetLuVidInfo.getTwo()),
                            wrapValue(configStorageVid),
                            wrapValue(configStorageCurrentVid),
                            wrapValue(vmriId),
                            table // TABLE
                    ));
                    call1.execute();
                    call1.close();
                    // The log reuses MessageFormat to list the original and current placement
                    // VIDs, then the configured and current storage VIDs.
                    log(MessageFormat.format("target info VIDs determined & saved: " +
                                    "target LU ({0}, {1}), target storage ({2}, {3})",
                            targetLuVidInfo.getOne(), targetLuVidInfo.getTwo(), configStorageVid, configStorageCurrentVid));
                    count++;
                }
            }

            if (count == 0) {
                log("no target infos, nothing to update.");
            }

            call.close();
    }

    /**
     * Reads the original and current placement of one target info row and returns them as VIDs:
     * getOne holds the original and getTwo holds the current one.
     */
    private Pair<String, String> readTargetLuInfo(Connection conn, long targetInfoId)
            throws SQLException, CustomChangeException {
        CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format(
                "select Type, HostId, ClusterId, ResourcePoolId, TypeCurrent, HostCurrentId, ClusterCurrentId, ResourcePoolCurrentId" +
                        " from vmware_JobReplicaTargetInfos" +
                        " where Id={0}",
                wrapValue(targetInfoId)
        ));
        // Three checks ensure the lookup produced a result, a non-null result set and at least one
        // row before any column is read.
        if (!callTargetInfo.execute()) {
            exception("cannot load data from vmware_JobReplicaTargetInfos (execute)");
        }
        if (callTargetInfo.getResultSet() == null) {
            exception("cannot load data from vmware_JobReplicaTargetInfos (result set)");
        }
        ResultSet rsTargetInfo = callTargetInfo.getResultSet();
        if (!rsTargetInfo.next()) {
            exception("cannot load data from vmware_JobReplicaTargetInfos (next)");
        }
        // determine target info VID
        VmwareConstants.TYPE typeTargetInfo = VmwareConstants.TYPE.values()[rsTargetInfo.getInt(1)];
        VmwareConstants.TYPE typeTargetCurrentInfo = VmwareConstants.TYPE.values()[rsTargetInfo.getInt(5)];
        long targetLuId = 0;
        long targetCurrentLuId = 0;
        switch (typeTargetInfo) {
            case VMWARE_ESX:
                targetLuId = rsTargetInfo.getLong(2);
                break;
            case VMWARE_CLUSTER:
                targetLuId = rsTargetInfo.getLong(3);
                break;
            case VMWARE_RESOURCE_POOL:
                targetLuId = rsTargetInfo.getLong(4);
                break;
            default:
                exception("unsupported type (target info): " + typeTargetInfo);
        }
        switch (typeTargetCurrentInfo) {
            case VMWARE_ESX:
                targetCurrentLuId = rsTargetInfo.getLong(6);
                break;
            case VMWARE_CLUSTER:
                targetCurrentLuId = rsTargetInfo.getLong(7);
                break;
            case VMWARE_RESOURCE_POOL:
                targetCurrentLuId = rsTargetInfo.getLong(8);
                break;
            default:
                exception("unsupported type (target info): " + typeTargetCurrentInfo);
        }

        // check IDs
        if (0 == targetLuId) {
            exception("target LU is empty (target info): " + typeTargetInfo);
        }

        // A missing current ID is accepted only when the current type equals the original type;
        // for example, type ESX with HostId 7 and a NULL HostCurrentId gives current ID 7. A
        // differing type is reported instead.
        if (0 == targetCurrentLuId) {
            if (typeTargetInfo.equals(typeTargetCurrentInfo)) {
                // the same type -> the same ID
                targetCurrentLuId = targetLuId;
            } else {
                exception("target current LU is empty (target info): " + typeTargetCurrentInfo);
            }
        }

        // build target and target current LU VIDs
        String targetLuVid = InventoryTypeService.toVid(typeTargetInfo, targetLuId);
        String targetCurrentLuVid = InventoryTypeService.toVid(typeTargetCurrentInfo, targetCurrentLuId);
        // The statement is closed only after both VIDs are built, since closing it also closes
        // rsTargetInfo.
        callTargetInfo.close();

        return new ImmutablePair<>(targetLuVid, targetCurrentLuVid);
    }
}
