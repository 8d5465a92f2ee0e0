/*
 * Converts three legacy booleans into mode columns of JobOptions, each stored as an enum ordinal.
 * execute runs two passes on one connection, and an error in the first stops the second because
 * both sit in one try block. The first pass reads Encryption and Compression from each JobOptions
 * row and writes EncryptionMode and NetworkAccelerationMode back to that row. The second reads
 * ThinDisk from each vmware_JobToReplicaOptions row, finds the owning JobOptions id through the
 * inherited getJobIdAndJobOptionsId, and writes ThinDiskMode there.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.dto.Pair;
import com.company.product.services.job.management.core.model.JobOptions;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Job encryption flag converter.
 */
public class ConvertJobEncryptionNetAccelThinDiskFlags extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            convertEncryptionAndCompressionFlags(conn);
            moveAndConvertThinDiskFlags(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Compression feeds NetworkAccelerationMode and Encryption feeds EncryptionMode, each written
     * to the row it was read from.
     */
    private void convertEncryptionAndCompressionFlags(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, Encryption, Compression from JobOptions");
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long jobOptionsId = rs.getLong(1);
                boolean encryptionFlag = rs.getBoolean(2);
                boolean compressionFlag = rs.getBoolean(3);

                log("processing JobOptions with ID: " + jobOptionsId);

                // update job options

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update JobOptions set NetworkAccelerationMode={0}, EncryptionMode={1} where id={2}",
                        compressionFlag ? JobOptions.NETWORK_ACCELERATION_MODE.AUTO.ordinal() : JobOptions.NETWORK_ACCELERATION_MODE.NONE.ordinal(),
                        encryptionFlag ? JobOptions.ENCRYPTION_MODE.NORMAL.ordinal() : JobOptions.ENCRYPTION_MODE.NONE.ordinal(),
                        wrapValue(jobOptionsId)));
                // Example: Encryption=true, Compression=false writes NORMAL's ordinal to
                // EncryptionMode and NONE's to NetworkAccelerationMode; getBoolean reads NULL as
                // false.
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("encryption mode is {0}, network acceleration mode is {1} for JobOptions ID {2}",
                        encryptionFlag ? JobOptions.ENCRYPTION_MODE.NORMAL : JobOptions.ENCRYPTION_MODE.NONE,
                        compressionFlag ? JobOptions.NETWORK_ACCELERATION_MODE.AUTO : JobOptions.NETWORK_ACCELERATION_MODE.NONE,
                        jobOptionsId));

                count++;
            }
        }

        if (count == 0) {
            log("no Compression/Encryption flags, nothing to update.");
        }

        call.close();
    }

    /**
     * Moves ThinDisk from replica options to job options; a replica-options row without a parent
     * JobProperties or Jobs row is reported through the inherited lookup.
     */
    private void moveAndConvertThinDiskFlags(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, ThinDisk from vmware_JobToReplicaOptions");
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long replicaOptionsId = rs.getLong(1);
                boolean thinDiskFlag = rs.getBoolean(2);

                log("processing ReplicaOptions with ID: " + replicaOptionsId);

                // receive job options ID

                Pair<Long, Long> jobIdAndJobOptionsId = getJobIdAndJobOptionsId(conn, replicaOptionsId);
                // getTwo is the JobOptions id, the second element of the (jobId, jobOptionsId)
                // pair.
                Long jobOptionsId = jobIdAndJobOptionsId.getTwo();

                // update job options

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update JobOptions set ThinDiskMode={0} where id={1}",
                        thinDiskFlag ? JobOptions.THIN_DISK_MODE.FORCE_THIN.ordinal() : JobOptions.THIN_DISK_MODE.AUTO.ordinal(),
                        wrapValue(jobOptionsId)));
                // true writes the ordinal of FORCE_THIN and false the ordinal of AUTO; the number
                // depends on the declaration order of THIN_DISK_MODE.
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("Thin disk mode is {0} for JobOptions ID {1}",
                        thinDiskFlag ? JobOptions.THIN_DISK_MODE.FORCE_THIN : JobOptions.THIN_DISK_MODE.AUTO,
                        jobOptionsId));

                count++;
            }
        }

        // Logged only when the select produced no rows or no result set.
        if (count == 0) {
            log("no ThinDisk flags, nothing to update.");
        }

        call.close();
    }
}
