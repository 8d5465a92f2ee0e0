/*
 * Backfills NIC rows and component mappings for older jobs from the other-target identifiers
 * stored per job object. execute reads every JobObjectOtherTargets row and groups the identifiers
 * by job object into a map keyed by kind, using putOtherTargetVidToMap. For each job object it
 * then resolves the referenced VPC, subnet or availability zone, and security group rows to their
 * cloud ids, and finds the savepoints from the job object's source identifier. For each savepoint
 * it either inserts a default NIC through createNicInSavepoint or rewrites the existing NICs
 * through updateNicInSavepoint; both helpers also insert a component mapping. When either helper
 * reports work, the job object's VPC and key pair targets are updated, and any exception is
 * rethrown as a CustomChangeException.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class AwsCreateNicMappingFromOtherTargetVids extends AbstractCustomTaskChange {
    
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("Create NIC mapping from job object's other target vids for old jobs");
            
            // Every query below, including those in the helper methods, runs on this one raw JDBC
            // connection beneath the Liquibase wrapper.
            var conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            
            var selectJobObjectOtherTargets = conn.prepareCall("select JobObjectOtherTargets.JobObjectId, JobObjectOtherTargets.TargetVid from JobObjectOtherTargets");
            // execute returns true only when the first result is a result set; otherwise the
            // grouping loop is skipped and nothing is processed.
            boolean hasResult = selectJobObjectOtherTargets.execute();
            var rs = selectJobObjectOtherTargets.getResultSet();
            
            Map<Long, Map<String, String>> jobObjectMap = new HashMap<>();
            List<String> jobObjectIdList = new ArrayList<>();
            if (hasResult && rs != null) {
                while (rs.next()) {
                    long jobObjectId = rs.getLong(1);
                    String targetVid = rs.getString(2);
                    // getLong returns 0 for SQL NULL, so rows lacking a job object id or a target
                    // identifier are dropped.
                    if (jobObjectId == 0 || targetVid == null) {
                        continue;
                    }
                    // The first row for a job object creates its map and records the id once in
                    // jobObjectIdList, which only feeds the log line. Later rows add to the
                    // existing map, so a second identifier of the same kind replaces the first.
                    if (jobObjectMap.containsKey(jobObjectId)) {
                        putOtherTargetVidToMap(targetVid, jobObjectMap.get(jobObjectId));
                    } else {
                        Map<String, String> targetVidMap = new HashMap<>();
                        jobObjectMap.put(jobObjectId, putOtherTargetVidToMap(targetVid, targetVidMap));
                        jobObjectIdList.add(Long.toString(jobObjectId));
                    }
                }
            }
            
            selectJobObjectOtherTargets.close();
            
            if (jobObjectMap.size() > 0) {
                log(MessageFormat.format("Total [JobObject -> OtherTargetVids] need to process is {0}: {1}", jobObjectIdList.size(), String.join(",", jobObjectIdList)));
            } else {
                log("No [JobObject -> OtherTargetVids] to process.");
            }
            
            for (var key : jobObjectMap.keySet()) {
                long jobObjectId = key;
                Map<String, String> targetVidMap = jobObjectMap.get(key);
                log("Processing JobObject with ID: " + jobObjectId);
    
                // A job object with no subnet identifier is treated as EC2-Classic, with NIC name
                // "classic" and only an availability zone; otherwise it uses "eth0" with VPC and
                // subnet. For example, a map holding only AWS_AVAILABILITY_ZONE and
                // AWS_SECURITY_GROUP takes the classic path.
                var isEc2Classic = targetVidMap.get("AWS_SUBNET") == null;
                var defaultNicIdentify = isEc2Classic ? "classic" : "eth0";
    
                // These conditionals null out the identifiers that don't belong to the chosen
                // mode, so at most one of subnetVid and availabilityZoneVid is non-null, and
                // subnetVid is always set in VPC mode.
                var vpcVid = !isEc2Classic && targetVidMap.get("AWS_VPC") != null ? targetVidMap.get("AWS_VPC") : null;
                var subnetVid = !isEc2Classic && targetVidMap.get("AWS_SUBNET") != null ? targetVidMap.get("AWS_SUBNET") : null;
                var availabilityZoneVid = isEc2Classic && targetVidMap.get("AWS_AVAILABILITY_ZONE") != null ? targetVidMap.get("AWS_AVAILABILITY_ZONE") : null;
                var securityGroupVid = targetVidMap.get("AWS_SECURITY_GROUP");
                var keyPairVid = targetVidMap.get("AWS_KEY_PAIR");
                
                // The helpers set this to true, and it stays true across all savepoints of this
                // job object.
                boolean isUpdateJobObject = false;
                
                // Both are null only in classic mode when no availability zone identifier was
                // recorded.
                if (subnetVid == null && availabilityZoneVid == null) {
                    log("SubnetVid or AvailabilityZoneVid is null. Skip process for JobObject with ID: " + jobObjectId);
                    continue;
                }
    
                String vpcId = null;
                String subnetId = null;
                String availabilityZoneId = null;
                String securityGroupId = null;
    
                if (isEc2Classic) {
                    // The text after the first hyphen is used as the row id, e.g.
                    // "AWS_AVAILABILITY_ZONE-12" looks up Aws_AvailabilityZones id 12. An
                    // identifier without a hyphen throws here and aborts the whole change through
                    // the catch below.
                    var selectAvailabilityZone = conn.prepareCall(MessageFormat.format("select Name from Aws_AvailabilityZones where id = {0}", wrapValue(availabilityZoneVid.split("-")[1])));
                    // Only the first matching row is read; with no row the cloud id stays null.
                    if (selectAvailabilityZone.execute() && selectAvailabilityZone.getResultSet().next()) {
                        availabilityZoneId = selectAvailabilityZone.getResultSet().getString(1);
                    }
                    selectAvailabilityZone.close();
                } else {
                    // The VPC is optional, while the subnet lookup always runs in this branch
                    // because subnetVid is non-null in VPC mode.
                    if (vpcVid != null) {
                        var selectVpc = conn.prepareCall(MessageFormat.format("select VpcId from Aws_Vpcs where id = {0}", wrapValue(vpcVid.split("-")[1])));
                        if (selectVpc.execute() && selectVpc.getResultSet().next()) {
                            vpcId = selectVpc.getResultSet().getString(1);
                        }
                        selectVpc.close();
                    }
                    var selectSubnet = conn.prepareCall(MessageFormat.format("select SubnetId from Aws_Subnets where id = {0}", wrapValue(subnetVid.split("-")[1])));
                    if (selectSubnet.execute() && selectSubnet.getResultSet().next()) {
                        subnetId = selectSubnet.getResultSet().getString(1);
                    }
                    selectSubnet.close();
                }
    
                // The security group is looked up in both modes; if it is missing, securityGroupId
                // stays null and is written as such.
                if (securityGroupVid != null) {
                    var selectSecurityGroup = conn.prepareCall(MessageFormat.format("select GroupId from Aws_SecurityGroups where id = {0}", wrapValue(securityGroupVid.split("-")[1])));
                    if (selectSecurityGroup.execute() && selectSecurityGroup.getResultSet().next()) {
                        securityGroupId = selectSecurityGroup.getResultSet().getString(1);
                    }
                    selectSecurityGroup.close();
                }
    
                // This second check catches identifiers that were present but matched no row,
                // leaving nothing to store as SubnetId or AvailabilityZoneId.
                if (subnetId == null && availabilityZoneId == null) {
                    log("Ec2's SubnetId or Ec2's AvailabilityZoneId is null. Skip process for JobObject with ID: " + jobObjectId);
                    continue;
                }
                
                // If the job object row is missing, no savepoints are processed and
                // isUpdateJobObject stays false.
                var selectJobObjects = conn.prepareCall(MessageFormat.format("select JobObjects.SourceVid from JobObjects where JobObjects.id = {0}", wrapValue(jobObjectId)));
                if (selectJobObjects.execute() && selectJobObjects.getResultSet().next()) {
                    var jobObjectSourceVid = selectJobObjects.getResultSet().getString(1);
                    
                    CallableStatement selectSavepoints = null;
                    // The source prefix picks the savepoint column to match, with the newest
                    // savepoint first. Any other prefix leaves selectSavepoints null, which leads
                    // to the "Savepoint not found" log.
                    if (jobObjectSourceVid.startsWith("AWS_AMI")) {
                        long amiId = Long.parseLong(jobObjectSourceVid.split("-")[1]);
                        selectSavepoints = conn.prepareCall(MessageFormat.format("select Savepoints.id from Savepoints where Savepoints.AmiId = {0} order by id desc", wrapValue(amiId)));
                    } else if (jobObjectSourceVid.startsWith("BACKUP_OBJECT")) {
                        long backupObjectId = Long.parseLong(jobObjectSourceVid.split("-")[1]);
                        selectSavepoints = conn.prepareCall(MessageFormat.format("select Savepoints.id from Savepoints where Savepoints.BackupObjectSavepointId = {0} order by id desc", wrapValue(backupObjectId)));
                    }
                    
                    if (selectSavepoints != null && selectSavepoints.execute()) {
                        ResultSet selectSavepointsRs = selectSavepoints.getResultSet();
                        while (selectSavepointsRs.next()) {
                            var savepointId = selectSavepointsRs.getLong(1);
                            // A zero id is SQL NULL and is skipped.
                            if (savepointId != 0) {
                                var selectSavepointNics = conn.prepareCall(MessageFormat.format("select SavepointNics.id, SavepointNics.NetworkInterfaceId, SavepointNics.Name from SavepointNics where SavepointNics.SavepointId = {0}", wrapValue(savepointId)));
                                if (selectSavepointNics.execute()) {
                                    var selectSavepointNicsRs = selectSavepointNics.getResultSet();
                                    // The first NIC row decides the path. No rows, or a zero id,
                                    // means the savepoint has no NIC, so a default NIC is created.
                                    // A null NetworkInterfaceId on the first row means all of the
                                    // savepoint's NICs are rewritten. Otherwise the savepoint is
                                    // left alone.
                                    if (selectSavepointNicsRs == null || !selectSavepointNicsRs.next() || selectSavepointNicsRs.getLong(1) == 0) {
                                        // The current flag is passed in and returned, so a true
                                        // set by an earlier savepoint survives when no generated
                                        // key comes back.
                                        isUpdateJobObject = createNicInSavepoint(conn, jobObjectId,
                                                defaultNicIdentify,
                                                subnetVid,
                                                availabilityZoneVid,
                                                securityGroupVid,
                                                isUpdateJobObject,
                                                vpcId,
                                                subnetId,
                                                availabilityZoneId,
                                                securityGroupId, savepointId);
                                    } else {
                                        if (selectSavepointNicsRs.getString(2) == null) {
                                            // The result set is handed over already positioned on
                                            // its first row, which the helper processes before
                                            // advancing.
                                            isUpdateJobObject = updateNicInSavepoint(conn, jobObjectId,
                                                    subnetVid,
                                                    availabilityZoneVid,
                                                    securityGroupVid, vpcId, subnetId, availabilityZoneId,
                                                    securityGroupId, selectSavepointNicsRs);
                                        } else {
                                            log("Savepoint with ID: " + savepointId + " is already valid");
                                        }
                                    }
                                }
                                selectSavepointNics.close();
                            }
                        }
                        selectSavepoints.close();
                    } else {
                        log("Savepoint not found. JobObject with ID: " + jobObjectId);
                    }
                    selectJobObjects.close();
                }
                
                // This runs once per job object, after all its savepoints. In classic mode vpcVid
                // is null, and keyPairVid is null when no key pair identifier was recorded.
                if (isUpdateJobObject) {
                    executeStatement(conn, MessageFormat.format("update JobObjects set TargetVpcVid = {0}, TargetKeyPairVid = {1} where id = {2}",
                    wrapValue(vpcVid), wrapValue(keyPairVid), wrapValue(jobObjectId)));
                    log("Vpc and Key Pair is updated for JobObject with ID: " + jobObjectId);
                }
                log("Done for JobObject with ID: " + jobObjectId);
            }
            
            log("Finished created NIC mapping from job object's other target vids for old jobs");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
    
    /**
     * Rewrites every NIC row of the savepoint and adds a component mapping for each one, and
     * always returns true. The do-while is required because the caller has already moved the
     * cursor onto the first row; a plain while loop would skip that NIC.
     */
    private boolean updateNicInSavepoint(Connection conn, long jobObjectId,
            String subnetVid, String availabilityZoneVid,
            String securityGroupVid, String vpcId,
            String subnetId, String availabilityZoneId, String securityGroupId, ResultSet selectSavepointNicsRs) throws SQLException {
        boolean isUpdateJobObject;
        log("Savepoint Nic is exists. Start correcting the data");
        do {
            var savepointNicId = selectSavepointNicsRs.getLong(1);
            var nicName = selectSavepointNicsRs.getString(3);

            // The NIC's own Name is reused as both Identifier and NetworkInterfaceId, and the
            // resolved cloud ids overwrite its location fields.
            executeStatement(conn, MessageFormat.format("update SavepointNics set " +
                            "Identifier = {0}, NetworkInterfaceId = {1}, " +
                            "AvailabilityZoneId = {2}, SubnetId = {3}, " +
                            "VpcId = {4}, SecurityGroupIds = {5} where id = {6}",
                    wrapValue(nicName), wrapValue(nicName),
                    wrapValue(availabilityZoneId), wrapValue(subnetId),
                    wrapValue(vpcId), wrapValue(securityGroupId),
                    wrapValue(savepointNicId)));
            log("Updated SavepointNic with ID: " + savepointNicId);

            // The mapping's source is "SAVEPOINT_NIC-" plus the NIC id (e.g. NIC 40 gives
            // "SAVEPOINT_NIC-40"). The subnet identifier is both target and current target, and 1
            // goes into both type columns.
            var insertCm = conn.prepareCall(MessageFormat.format("insert into JobObjectComponentMappings " +
                            "(JobObjectId, SourceVid, TargetVid, TargetCurrentVid, " +
                            "Type, TypeCurrent, SourceIdentifier, " +
                            "AvailabilityZoneVid, AvailabilityZoneCurrentVid, " +
                            "SecurityGroupVids, SecurityGroupCurrentVids) values " +
                            "({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10})",
                    wrapValue(jobObjectId), wrapValue("SAVEPOINT_NIC-" + savepointNicId),
                    wrapValue(subnetVid), wrapValue(subnetVid),
                    wrapValue(1), wrapValue(1),
                    wrapValue(nicName), wrapValue(availabilityZoneVid),
                    wrapValue(availabilityZoneVid), wrapValue(securityGroupVid),
                    wrapValue(securityGroupVid)));
            insertCm.execute();
            insertCm.close();
            log("Component Mapping is created for SavepointNic with ID: " + savepointNicId);
        } while (selectSavepointNicsRs.next());
    
        isUpdateJobObject = true;
        return isUpdateJobObject;
    }
    
    /**
     * Inserts one default NIC for a savepoint that has none, using defaultNicIdentify as
     * Identifier, Name and NetworkInterfaceId, then a component mapping that refers to the new
     * row. Returns true once the mapping is inserted, or the passed-in flag unchanged when no
     * generated key is returned.
     */
    private boolean createNicInSavepoint(Connection conn, long jobObjectId,
            String defaultNicIdentify,
            String subnetVid, String availabilityZoneVid,
            String securityGroupVid, boolean isUpdateJobObject,
            String vpcId, String subnetId, String availabilityZoneId,
            String securityGroupId, long savepointId) throws SQLException {
        log("Start create Savepoint Nic");
        // RETURN_GENERATED_KEYS is needed because the new NIC's id forms the mapping's SourceVid.
        var insertSavepointNic = conn.prepareStatement(MessageFormat.format("insert into SavepointNics " +
                        "(Identifier, Name, SavepointId, NetworkInterfaceId, AvailabilityZoneId, SubnetId, VpcId, SecurityGroupIds) values " +
                        "({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7})",
                wrapValue(defaultNicIdentify), wrapValue(defaultNicIdentify),
                wrapValue(savepointId), wrapValue(defaultNicIdentify),
                wrapValue(availabilityZoneId), wrapValue(subnetId),
                wrapValue(vpcId), wrapValue(securityGroupId)), Statement.RETURN_GENERATED_KEYS);
        insertSavepointNic.execute();
        ResultSet keyRs = insertSavepointNic.getGeneratedKeys();
        if (keyRs.next()) {
            var newSavepointNicId = keyRs.getLong(1);
            insertSavepointNic.close();
            log("Created SavepointNic with ID: " + newSavepointNicId);
            var insertCm = conn.prepareCall(MessageFormat.format("insert into JobObjectComponentMappings " +
                            "(JobObjectId, SourceVid, TargetVid, TargetCurrentVid, " +
                            "Type, TypeCurrent, SourceIdentifier, " +
                            "AvailabilityZoneVid, AvailabilityZoneCurrentVid, " +
                            "SecurityGroupVids, SecurityGroupCurrentVids) values " +
                            "({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10})",
                    wrapValue(jobObjectId), wrapValue("SAVEPOINT_NIC-" + newSavepointNicId),
                    wrapValue(subnetVid), wrapValue(subnetVid),
                    wrapValue(1), wrapValue(1),
                    wrapValue(defaultNicIdentify), wrapValue(availabilityZoneVid),
                    wrapValue(availabilityZoneVid), wrapValue(securityGroupVid),
                    wrapValue(securityGroupVid)));
            insertCm.execute();
            insertCm.close();
            isUpdateJobObject = true;
            log("Component Mapping is created for SavepointNic with ID: " + newSavepointNicId);
        }
        return isUpdateJobObject;
    }
    
    /**
     * Files a target identifier under its kind, found by prefix, and returns the same map so it
     * can be used inline on insert. Identifiers of any other kind are ignored.
     */
    private Map<String, String> putOtherTargetVidToMap(String targetVid, Map<String, String> targetVidMap) {
        if (targetVid.startsWith("AWS_VPC")) {
            targetVidMap.put("AWS_VPC", targetVid);
        } else if (targetVid.startsWith("AWS_SUBNET")) {
            targetVidMap.put("AWS_SUBNET", targetVid);
        } else if (targetVid.startsWith("AWS_SECURITY_GROUP")) {
            targetVidMap.put("AWS_SECURITY_GROUP", targetVid);
        } else if (targetVid.startsWith("AWS_KEY_PAIR")) {
            targetVidMap.put("AWS_KEY_PAIR", targetVid);
        } else if (targetVid.startsWith("AWS_AVAILABILITY_ZONE")) {
            targetVidMap.put("AWS_AVAILABILITY_ZONE", targetVid);
        }
        return targetVidMap;
    }
}
