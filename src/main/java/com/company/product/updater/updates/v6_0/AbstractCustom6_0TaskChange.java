/*
 * Shared base for the 6.0 updates, giving them lookups that walk from job-properties or
 * replica-options rows up to the owning job and its job options. Both helpers run plain selects on
 * the connection passed in and report a missing parent through exception.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.exception.CustomChangeException;

/**
 * Updater 6.0 custom implementation.
 */
public abstract class AbstractCustom6_0TaskChange extends AbstractCustomTaskChange {

    /**
     * Reads JOB_ID of the VMWARE_JOBPROPERTIES row whose id is given.
     */
    protected Long getJobId(Connection conn, Long jobPropertiesId) throws SQLException, CustomChangeException {
        // String.valueOf hands the id to MessageFormat as text, so it reaches the SQL as plain
        // digits rather than as a locale-formatted number such as 12,345.
        CallableStatement callJob = conn.prepareCall(MessageFormat.format("select JOB_ID from {0} where id={1}", "VMWARE_JOBPROPERTIES", String.valueOf(jobPropertiesId)));
        callJob.execute();

        if (!callJob.getResultSet().next()) {
            exception("Cannot detect parent Job");
        }

        Long jobId = callJob.getResultSet().getLong(1);
        // getLong gives 0 for a NULL JOB_ID, so a null reference and an explicit 0 are both
        // rejected.
        if (jobId == 0) {
            exception("Wrong Job reference ID");
        }

        callJob.close();

        return jobId;
    }

    /**
     * Walks ReplicaOptionsId to vmware_JobProperties.JOB_ID and then to Jobs.JobOptionsId,
     * returning (jobId, jobOptionsId); only the first matching row of each select is used, and a
     * missing row is reported through exception.
     */
    protected Pair<Long, Long> getJobIdAndJobOptionsId(Connection conn, long rplOptionsId) throws SQLException, CustomChangeException {

        // receive job properties ID
        CallableStatement jobPropertiesCall = conn.prepareCall(MessageFormat.format(
                "select Id, JOB_ID from vmware_JobProperties where ReplicaOptionsId={0}",
                wrapValue(rplOptionsId)));
        jobPropertiesCall.execute();

        ResultSet jobPropertiesRs = jobPropertiesCall.getResultSet();
        if (!jobPropertiesRs.next()) {
            exception("cannot find parent JobProperties");
        }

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

        return new ImmutablePair<Long, Long>(jobId, jobOptionsId);
    }
}
