/*
 * Rewrites every row of vmware_JobSourceInfos from legacy numeric ID columns into VID strings
 * built by InventoryTypeService.toVid. For each row, the source type picks which ID column becomes
 * SourceVid, which is written back to the same row. The target is then turned into ordered rows in
 * JobSourceLuToTargets. A backup repository target gives one entry; otherwise the linked
 * vmware_JobReplicaTargetInfos row plus the datastore and network columns give three entries.
 * Finally the TargetInfoId link is cleared and the linked target info row is deleted. All
 * statements share the connection Liquibase supplies, and any exception is rethrown as a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v5_0;

import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * <p> Creates VIDs for PS target storages & networks. </p>
 */
public class ConvertPolicySourceDataToNewFormat extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // Columns are read by position below: 4 is Type, 5 to 10 are the per-type source IDs
            // and 11 to 15 are the target columns, so reordering this list changes what each
            // getLong call reads.
            CallableStatement call = conn.prepareCall("select Id, Position, SourceVid, Type, VcId, DcId, FolderId, " +
                    "HostId, ClusterId, ResourcePoolId, BackupRepositoryId, " +
                    "TargetInfoId, " +
                    "TargetDatastoreId, TargetDatastoreClusterId, TargetNetworkId from vmware_JobSourceInfos");
            // execute returns true only when the first result is a ResultSet, which a select
            // normally gives.
            boolean hasResult = call.execute();

            // if there are policy sources
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                int count = 0;
                while (rs.next()) {
                    long psId = rs.getLong(1);
                    log("processing PS with ID: " + psId);

                    // !!! SOURCE DATA
                    // resolve source VID from existing values
                    // determine source VID
                    VmwareConstants.TYPE type = VmwareConstants.TYPE.values()[rs.getInt(4)];
                    long sourceId = 0;
                    // Only the ID column matching the type is read; for example, a row of type
                    // VMWARE_ESX takes HostId from position 8.
                    switch (type) {
                        case VMWARE_VC:
                            sourceId = rs.getLong(5);
                            break;
                        case VMWARE_DATACENTER:
                            sourceId = rs.getLong(6);
                            break;
                        case VMWARE_FOLDER:
                            sourceId = rs.getLong(7);
                            break;
                        case VMWARE_ESX:
                            sourceId = rs.getLong(8);
                            break;
                        case VMWARE_CLUSTER:
                            sourceId = rs.getLong(9);
                            break;
                        case VMWARE_RESOURCE_POOL:
                            sourceId = rs.getLong(10);
                            break;
                        default:
                            exception("unsupported type: " + type);
                    }
                    // save source VID
                    String sourceVid = InventoryTypeService.toVid(type, sourceId);
                    // The SQL text is built with MessageFormat from the wrapValue results, so each
                    // update is a freshly prepared statement with the values inlined and no bound
                    // parameters.
                    CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                            "update vmware_JobSourceInfos set SourceVid={0} where id={1}",
                            wrapValue(sourceVid), wrapValue(psId)
                    ));
                    call1.execute();
                    call1.close();
                    log("source VID determined & saved: " + sourceVid);

                    // !!! TARGET DATA
                    long targetBrId = rs.getLong(11);
                    long targetInfoId = rs.getLong(12);
                    long targetDatastoreId = rs.getLong(13);
                    long targetDatastoreClusterId = rs.getLong(14);
                    long targetNetworkId = rs.getLong(15);
                    // if targetBrId is empty
                    if (0 == targetBrId) {
                        if (0 == targetInfoId) {
                            exception("targetInfoId is empty.");
                        }

                        // resolve target info VID from additional table
                        CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format(
                                "select Type, HostId, ClusterId, ResourcePoolId from vmware_JobReplicaTargetInfos" +
                                        " where Id={0}",
                                wrapValue(targetInfoId)
                        ));
                        // The row is checked in three steps: the select must yield a result, the
                        // result set must be non-null, and it must have a first row.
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
                        long targetLuId = 0;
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
                        String targetLuVid = InventoryTypeService.toVid(typeTargetInfo, targetLuId);
                        // Closing the statement also closes rsTargetInfo, so the VID has to be
                        // built before this point.
                        callTargetInfo.close();

                        // determine target storage VID
                        String targetStorageVid = null;
                        // determine target network VID
                        String targetNetworkVid = null;
                        // When both are set, a datastore wins over a datastore cluster.
                        if (0 != targetDatastoreId) {
                            targetStorageVid = InventoryTypeService.toVid(
                                    VmwareConstants.TYPE.VMWARE_DATASTORE, targetDatastoreId);
                        } else if (0 != targetDatastoreClusterId) {
                            targetStorageVid = InventoryTypeService.toVid(
                                    VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, targetDatastoreClusterId);
                        } else {
                            exception("target storage is empty");
                        }
                        if (0 != targetNetworkId) {
                            targetNetworkVid = InventoryTypeService.toVid(
                                    VmwareConstants.TYPE.VMWARE_NETWORK, targetNetworkId);
                        } else {
                            exception("target network is empty");
                        }

                        // The last argument sets TargetVid_Order: 0 for the placement LU, 1 for
                        // storage and 2 for network.
                        insertIntoTargetInfoTable(conn, psId, targetLuVid, 0);
                        insertIntoTargetInfoTable(conn, psId, targetStorageVid, 1);
                        insertIntoTargetInfoTable(conn, psId, targetNetworkVid, 2);
                    } else {
                        // target is a BR
                        String targetVid = InventoryTypeService.toVid(
                                ResourceConstants.TYPE.BACKUP_REPOSITORY, targetBrId);
                        insertIntoTargetInfoTable(conn, psId, targetVid, 0);
                    }

                    // Runs in both branches whenever a target info link exists, even when a backup
                    // repository was the target.
                    if (0 != targetInfoId) {
                        // reference to target info from policy source is deleted
                        CallableStatement call2 = conn.prepareCall(MessageFormat.format(
                                "update vmware_JobSourceInfos set TargetInfoId=NULL where id={0}",
                                wrapValue(psId)
                        ));
                        call2.execute();
                        call2.close();

                        // and the target info entry is removed
                        CallableStatement call3 = conn.prepareCall(MessageFormat.format(
                                "delete from vmware_JobReplicaTargetInfos where id={0}",
                                wrapValue(targetInfoId)
                        ));
                        call3.execute();
                        call3.close();
                    }

                    count++;
                }

                // count stays 0 when the select returns a result set with no rows; the else branch
                // below covers the case of no result set at all.
                if (count == 0) {
                    log("no policy sources, nothing to update.");
                }
            } else { // if there is no result set
                log("no policy sources, nothing to update.");
            }

            call.close();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Inserts one JobSourceLuToTargets row that links policy source psId to targetVid at position
     * order, inlining the wrapValue results into the SQL as the other statements do.
     */
    private void insertIntoTargetInfoTable(Connection conn, long psId, String targetVid, int order)
            throws SQLException, CustomChangeException {
        CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                "insert into JobSourceLuToTargets(JobSourceLuId, TargetVid, TargetVid_Order)" +
                        " values ({0}, {1}, {2})",
                wrapValue(psId), wrapValue(targetVid), wrapValue(order)
        ));
        call1.execute();
        call1.close();
        log("target VID determined & saved: " + targetVid);
    }
}
