/*
 * Fills SourceVid of every vmware_JobExecutionSteps row from its vm or bo reference, converted to
 * a VID by InventoryTypeService.toVid. All work happens inside execute on the unwrapped JDBC
 * connection: one select over the steps, then one update per step, with any failure rethrown as a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Stores the VM or backup object of each job execution step as its source VID.
 */
public class ConvertJobExecutionStepTargetsToNewFormat extends AbstractCustom6_0TaskChange {
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            CallableStatement call = conn.prepareCall("select Id, vm, bo from vmware_JobExecutionSteps");
            boolean hasResult = call.execute();

            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                int count = 0;

                while (rs.next()) {
                    long jesId = rs.getLong(1);
                    // getLong returns 0 for NULL, so 0 here means no reference.
                    long vmId = rs.getLong(2);
                    long boId = rs.getLong(3);

                    log("processing JES with ID: " + jesId);

                    // search data target VM/BO

                    String sourceVid = null;
                    // vm wins when both are set; for example vm=0, bo=7 builds the VID from
                    // BACKUP_OBJECT and 7. A step with neither reference is reported through
                    // exception.
                    if (vmId != 0) {
                        sourceVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, vmId);
                    } else if (boId != 0) {
                        sourceVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, boId);
                    } else {
                        exception("no VM or BO is present in JES");
                    }

                    // update job execution step

                    CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update vmware_JobExecutionSteps set SourceVid={0} where id={1}",
                            wrapValue(sourceVid), wrapValue(jesId)));
                    updateCall.execute();
                    updateCall.close();

                    log("JES source VID determined & saved: " + sourceVid);

                    count++;
                }

                // This case, an empty result set, logs the same message as the no-result-set
                // branch below.
                if (count == 0) {
                    log("no JES, nothing to update.");
                }
            } else {
                log("no JES, nothing to update.");
            }

            call.close();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
