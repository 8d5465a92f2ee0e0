/*
 * Moves target naming and transporter-mapping source data from replica-options tables to job
 * options. execute runs two passes on one connection inside one try block, so a failure in
 * convertTargetObjectNaming skips convertTransporterMapping and surfaces as a
 * CustomChangeException. Both passes resolve a replica-options id to its JobOptions id through the
 * inherited getJobIdAndJobOptionsId. The first copies NamingType and NameMutator onto JobOptions;
 * the second turns each mapping's source row into a VID via readSourceLuInfo and writes it, with
 * the JobOptions id, back onto the mapping row.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * New target object naming, transport steps mapping source information was moved to JobOptions.
 */
public class ConvertJobOptionsDataToNewFormat extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            convertTargetObjectNaming(conn);
            convertTransporterMapping(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Copies NamingType and NameMutator of each vmware_JobToReplicaOptions row onto the JobOptions
     * of the job that owns it.
     */
    private void convertTargetObjectNaming(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, NamingType, NameMutator from vmware_JobToReplicaOptions");
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long rplOptionsId = rs.getLong(1);
                String namingType = rs.getString(2);
                String namingMutator = rs.getString(3);

                log("processing ReplicaOptions with ID: " + rplOptionsId);

                // search parent job and job options

                Pair<Long, Long> jobAndJobOptionsIds = getJobIdAndJobOptionsId(conn, rplOptionsId);

                // update job options

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update JobOptions set NameMutator=?, NamingType={0} where id={1}",
                        wrapValue(namingType),
                        wrapValue(jobAndJobOptionsIds.getTwo())));
                // The '?' is not a MessageFormat pattern element, so it survives formatting and is
                // bound here as a JDBC string parameter, sending NameMutator as a value rather
                // than as text pasted into the statement; NamingType is pasted in through
                // wrapValue.
                updateCall.setString(1, namingMutator);
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("naming type is determined & saved for job->job options {0}->{1}: {2}/{3}",
                        jobAndJobOptionsIds.getOne(),
                        jobAndJobOptionsIds.getTwo(),
                        namingType,
                        namingMutator));

                count++;
            }
        }

        if (count == 0) {
            log("no target object naming infos, nothing to update.");
        }

        call.close();
    }

    /**
     * Rewrites every vmware_ReplicaOptionsToTransporterMapping row so it carries its source VID
     * and the JobOptions id of the job owning its REPLICAOPTIONSID.
     */
    private void convertTransporterMapping(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, SourceInfoId, REPLICAOPTIONSID from vmware_ReplicaOptionsToTransporterMapping");
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long mappingId = rs.getLong(1);
                long siId = rs.getLong(2);
                log("processing TransporterMapping with ID: " + mappingId);

                // A SourceInfoId of 0, which getLong also returns for NULL, is reported as missing
                // target info before any lookup is attempted.
                if (0 == siId) {
                    exception("no target info is present");
                }

                // get required data

                String sourceVid = readSourceLuInfo(conn, siId);

                // REPLICAOPTIONSID picks the parent whose job options this mapping is attached to.
                long parentReplicaOptionsId = rs.getLong(3);
                Pair<Long, Long> jobAndJobOptionsIds = getJobIdAndJobOptionsId(conn, parentReplicaOptionsId);

                // update transporter mapping

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update vmware_ReplicaOptionsToTransporterMapping set SourceVid={0}, JobOptionsId={1} where id={2}",
                        wrapValue(sourceVid),
                        wrapValue(jobAndJobOptionsIds.getTwo()),
                        wrapValue(mappingId)));
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("source transporter mapping info VIDs determined & saved: source LU ({0}), moved to Job {1}->JobOptions {2}",
                        sourceVid, jobAndJobOptionsIds.getOne(), jobAndJobOptionsIds.getTwo()));

                count++;
            }
        }

        if (count == 0) {
            log("no transporter mapping infos, nothing to update.");
        }

        call.close();
    }

    /**
     * Loads the mapping-source row with the given id and builds a VID from its type and the one id
     * column that type uses.
     */
    private String readSourceLuInfo(Connection conn, long siId) throws SQLException, CustomChangeException {
        CallableStatement callTargetInfo = conn.prepareCall(MessageFormat.format("select Type, HostId, ClusterId, ResourcePoolId from vmware_ReplicaOptionsToTransporterMappingSource where Id={0}",
                wrapValue(siId)));
        // Three separate checks report why loading failed: execute returning false because there
        // is no result set, a null result set, or no row.
        if (!callTargetInfo.execute()) {
            exception("cannot load data from vmware_ReplicaOptionsToTransporterMappingSource (execute)");
        }

        if (callTargetInfo.getResultSet() == null) {
            exception("cannot load data from vmware_ReplicaOptionsToTransporterMappingSource (result set)");
        }

        ResultSet rsTargetInfo = callTargetInfo.getResultSet();
        if (!rsTargetInfo.next()) {
            exception("cannot load data from vmware_ReplicaOptionsToTransporterMappingSource (next)");
        }

        // Type is stored as an ordinal of VmwareConstants.TYPE; a value outside the enum's range
        // raises ArrayIndexOutOfBoundsException, which execute wraps in a CustomChangeException.
        VmwareConstants.TYPE type = VmwareConstants.TYPE.values()[rsTargetInfo.getInt(1)];

        long sourceLuId = 0;

        // VMWARE_ESX reads HostId, VMWARE_CLUSTER reads ClusterId and VMWARE_RESOURCE_POOL reads
        // ResourcePoolId; any other type is reported as unsupported. Example: type VMWARE_CLUSTER
        // with ClusterId 42 gives the VID built from VMWARE_CLUSTER and 42.
        switch (type) {
            case VMWARE_ESX:
                sourceLuId = rsTargetInfo.getLong(2);
                break;
            case VMWARE_CLUSTER:
                sourceLuId = rsTargetInfo.getLong(3);
                break;
            case VMWARE_RESOURCE_POOL:
                sourceLuId = rsTargetInfo.getLong(4);
                break;
            default:
                exception("unsupported type (target info): " + type);
                break;
        }

        // An id of 0, whether stored or read from a NULL column, is rejected, so no VID is built
        // for an empty reference.
        if (0 == sourceLuId) {
            exception("target LU is empty (target info): " + type);
        }

        String sourceLuVid = InventoryTypeService.toVid(type, sourceLuId);

        callTargetInfo.close();

        return sourceLuVid;
    }
}
