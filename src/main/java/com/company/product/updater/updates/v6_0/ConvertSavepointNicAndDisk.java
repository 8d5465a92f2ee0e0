/*
 * Rewrites the stored target references of savepoint NICs and disks into the vid form produced by
 * InventoryTypeService.toVid, as a Liquibase custom change. execute runs the NIC pass and then the
 * disk pass on one raw JDBC connection, and any exception from either is rethrown as
 * CustomChangeException. Each pass selects the rows with a non-null reference, converts each value
 * and issues a separate update by id while the select's result set is still being read. NIC values
 * must parse as numbers and become network vids. Numeric disk values become datastore vids, and
 * other disk values are looked up by BackupRepositories Uuid and become backup-repository vids.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.constants.ResourceConstants;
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

public class ConvertSavepointNicAndDisk extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try
        {
            // Unwraps Liquibase's JdbcConnection to the plain java.sql.Connection so both passes
            // can call prepareCall on it directly.
            Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
            convertNics(conn);
            convertDisks(conn);
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }

    private void convertNics(Connection conn) throws SQLException, CustomChangeException
    {
        // iterate over all NICs that have not-null networkUuid
        CallableStatement call = conn.prepareCall("select Id, networkUuid from SavepointNics where networkUuid is not null");
        // execute returns true only when the first result is a ResultSet; that flag and the null
        // check below decide whether the loop runs at all.
        boolean hasResult = call.execute();

        // Counts converted rows only so that an empty table can be reported in the log.
        int count = 0;
        if (hasResult && call.getResultSet() != null)
        {
            ResultSet rs = call.getResultSet();
            while (rs.next())
            {

                long id = rs.getLong(1);
                // varchar
                String netId = rs.getString(2);

                log("processing SP NIC with ID: " + id);

                if (netId == null || netId.isEmpty())
                    exception("no network info is present");

                // Long.valueOf is not guarded here, so a non-numeric value throws
                // NumberFormatException, which reaches execute and fails the whole change; a value
                // "42" becomes toVid(VMWARE_NETWORK, 42).
                String netVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_NETWORK, Long.valueOf(netId));

                // update using new id
                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update SavepointNics set networkUuid={0} where id={1}",
                        wrapValue(netVid),
                        wrapValue(id)));

                // The vid and id were spliced into the SQL text through MessageFormat and
                // wrapValue, not bound as parameters, so each row gets its own statement.
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("SP NIC (ID={0}) has {1} target network now.", id, netVid));
                count++;
            }
        }
        if (count == 0)
            log("no SP NICs, nothing to update.");
        call.close();
    }

    private void convertDisks(Connection conn) throws SQLException, CustomChangeException
    {
        // iterate over all Disks that have not null storageUuid
        CallableStatement call = conn.prepareCall("select Id, storageUuid from SavepointDisks where storageUuid is not null");
        boolean hasResult = call.execute();

        int count = 0;
        if (hasResult && call.getResultSet() != null)
        {
            ResultSet rs = call.getResultSet();
            while (rs.next())
            {
                long id = rs.getLong(1);
                // can be either storage or backup repository, type unknown
                // varchar
                String storageId = rs.getString(2);

                log("processing SP Disk with ID: " + id);


                if (storageId == null || storageId.isEmpty())
                    exception("no target info is present");

                // Stays null when the value is not numeric and no BackupRepositories row has that
                // Uuid; the update below still runs in that case with wrapValue(null).
                String storageVid = null;
                // try cast to long, get datastore type
                try
                {
                    // A numeric value is taken as a datastore id, so "17" gives
                    // toVid(VMWARE_DATASTORE, 17); anything else falls through to the repository
                    // lookup.
                    Long dsId = Long.valueOf(storageId);
                    storageVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_DATASTORE, dsId);
                }
                // not a Long -> this must be a backup repository
                catch (NumberFormatException e)
                {
                    // getting ID from BackupRepository with given UUID
                    CallableStatement callRepo = conn.prepareCall(
                            MessageFormat.format("select Id from BackupRepositories where Uuid={0}", wrapValue(storageId)));
                    if (callRepo.execute())
                    {
                        ResultSet rsRepo = callRepo.getResultSet();
                        // Only the first repository row with that Uuid is read.
                        if (rsRepo != null && rsRepo.next())
                        {
                            long repoId = rsRepo.getLong(1);
                            storageVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, repoId);
                            rsRepo.close();
                        }
                    }
                    callRepo.close();
                }

                // update using new id
                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update SavepointDisks set storageUuid={0} where id={1}",
                        wrapValue(storageVid),
                        wrapValue(id)));

                updateCall.execute();
                updateCall.close();

                // Logged after the update, so the count and this message cover only rows whose
                // update statement ran.
                log(MessageFormat.format("SP Disk (ID={0}) has {1} source storage now.", id, storageVid));
                count++;
            }
        }
        if (count == 0)
            log("no SP Disks, nothing to update.");
        call.close();
    }
}
