/*
 * Moves the CBT flags of each replica-options row into the job options of the job that owns it,
 * turning each boolean into a differential tracking mode stored as an enum ordinal. execute
 * unwraps the JDBC connection from the Liquibase database and wraps any failure in a
 * CustomChangeException. For every row of vmware_JobToReplicaOptions, moveAndConvertCbtFlags asks
 * getJobIdAndJobOptionsId to follow vmware_JobProperties to Jobs and find the JobOptions id, then
 * issues one update per row on the same connection.
 */
package com.company.product.updater.updates.v5_5;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * CBT feature was moved from ReplicaOptions to JobOptions, other job data conversion can be found in {@link ConvertJobOptionsDataToNewFormat}.
 */
public class ConvertJobCbtFlag extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            moveAndConvertCbtFlags(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void moveAndConvertCbtFlags(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, Cbt, CbtCurrent from vmware_JobToReplicaOptions");
        // execute returns true only when the first result is a result set; otherwise the loop is
        // skipped and count stays 0.
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long replicaOptionsId = rs.getLong(1);
                // getBoolean reads a NULL Cbt or CbtCurrent as false, so such rows get
                // PROPRIETARY.
                boolean cbtFlag = rs.getBoolean(2);
                boolean cbtCurrentFlag = rs.getBoolean(3);

                log("processing ReplicaOptions with ID: " + replicaOptionsId);

                // receive job options ID

                Pair<Long, Long> jobIdAndJobOptionsId = getJobIdAndJobOptionsId(conn, replicaOptionsId);
                // The second element of the pair is the JobOptions id, since the pair is built as
                // (jobId, jobOptionsId); that is the row the update below rewrites.
                Long jobOptionsId = jobIdAndJobOptionsId.getTwo();

                // update job options

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update JobOptions set DifferentialTrackingMode={0}, DifferentialTrackingModeCurrent={1} where id={2}",
                        cbtFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal() : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal(),
                        cbtCurrentFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal() : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal(),
                        wrapValue(jobOptionsId)));
                // The stored values are ordinals, so they depend on the declaration order of
                // DIFFERENTIAL_TRACKING_MODE; for example Cbt=true, CbtCurrent=false writes
                // HYPERVISOR's ordinal to DifferentialTrackingMode and PROPRIETARY's to
                // DifferentialTrackingModeCurrent.
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("Diff Tracking mode is {0} for JobOptions ID {1}",
                        cbtFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY,
                        jobOptionsId));

                count++;
            }
        }

        // count grows once per processed row, so this message appears only when the select
        // returned no rows or no result set.
        if (count == 0) {
            log("no Diff Tracking flags, nothing to update.");
        }

        // Closing the statement also closes its result set under JDBC rules.
        call.close();
    }

    /**
     * Resolves a replica-options id to its owning job: the vmware_JobProperties row with that
     * ReplicaOptionsId gives JOB_ID, and the Jobs row with that id gives JobOptionsId; the result
     * is (jobId, jobOptionsId), read back with getOne and getTwo.
     */
    protected Pair<Long, Long> getJobIdAndJobOptionsId(Connection conn, long rplOptionsId) throws SQLException, CustomChangeException {

        // receive job properties ID
        CallableStatement jobPropertiesCall = conn.prepareCall(MessageFormat.format(
                "select Id, JOB_ID from vmware_JobProperties where ReplicaOptionsId={0}",
                wrapValue(rplOptionsId)));
        jobPropertiesCall.execute();

        ResultSet jobPropertiesRs = jobPropertiesCall.getResultSet();
        // A missing JobProperties or Jobs row is reported through exception with a message naming
        // the parent that was not found; when several rows match, only the first is read.
        if (!jobPropertiesRs.next()) {
            exception("cannot find parent JobProperties");
        }

        // Column 2 is JOB_ID; getLong yields 0 for SQL NULL.
        long jobId = jobPropertiesRs.getLong(2);

        jobPropertiesCall.close();

        // receive job options ID
        CallableStatement jobsCall = conn.prepareCall(MessageFormat.format(
                "select JobOptionsId from Jobs where id={0}",
                wrapValue(jobId)));
        jobsCall.execute();

        ResultSet jobsRs = jobsCall.getResultSet();
        if (!jobsRs.next()) {
            exception("cannot find parent JobOptions");
        }

        long jobOptionsId = jobsRs.getLong(1);

        jobsCall.close();

        return new ImmutablePair<>(jobId, jobOptionsId);
    }
}
