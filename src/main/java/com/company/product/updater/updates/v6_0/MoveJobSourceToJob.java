/*
 * Fills vmware_JobSourceInfos.JobId for each VMware job source, as a Liquibase custom change. For
 * every source Id it finds the VMWARE_JOBTOSOURCEINFOS link row whose SOURCES_ID matches and takes
 * that row's ID as the JobProperties id. It passes that id to getJobId and writes the returned job
 * id into the source row. A source with no link row or a zero link ID stops the whole change,
 * because any exception is rethrown as CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class MoveJobSourceToJob extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try
        {
            Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
            // iterate over all existed job sources
            CallableStatement call = conn.prepareCall("select Id from vmware_JobSourceInfos");
            // execute returns true only when the select produced a ResultSet; otherwise the else
            // branch logs that there is nothing to update.
            boolean hasResult = call.execute();

            if (hasResult && call.getResultSet() != null)
            {
                ResultSet rs = call.getResultSet();
                int count = 0;
                while (rs.next())
                {
                    long psId = rs.getLong(1);

                    log("processing JobSource with ID: " + psId);

                    // detect job properties for JobSourceInfo
                    CallableStatement callProps = conn.prepareCall(MessageFormat.format(
                            "select ID, SOURCES_ID from VMWARE_JOBTOSOURCEINFOS where SOURCES_ID={0}",
                            wrapValue(psId)));
                    callProps.execute();
                    // Only the first link row is used; the next line calls getResultSet again and
                    // reads the row this next() moved to.
                    if (!callProps.getResultSet().next())
                        exception("Cannot detect parent JobProperties");
                    // getLong returns 0 for SQL NULL, so a link row with a null ID is caught by
                    // the zero check that follows.
                    Long jobPropertiesId = callProps.getResultSet().getLong(1);

                    // validate job properties reference
                    if (jobPropertiesId == 0)
                        exception("Wrong JobProperties reference ID");
                    callProps.close();

                    // extract job id from job properties
                    Long jobId = getJobId(conn, jobPropertiesId);
                    // update using new id JobSourceInfo
                    CallableStatement updateCall = conn.prepareCall(MessageFormat.format(
                            "update vmware_JobSourceInfos set JobId={0} where id={1}",
                            wrapValue(jobId), wrapValue(psId)));
                    // Sources are updated one by one while the outer select is still open on the
                    // same connection.
                    updateCall.execute();
                    updateCall.close();

                    log("moved JobSource to Job ID: " + jobId);
                    count++;
                }
                // This branch covers a result set with no rows, while the else below covers a
                // select that returned no result set; both log the same message.
                if (count == 0)
                {
                    log("no job sources, nothing to update.");
                }
            }
            else
                log("no job sources, nothing to update.");
            call.close();
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
