/*
 * Migration step that changes the protection settings of savepoints belonging to VM backup objects
 * that no job refers to. It first collects the ids of those backup objects with a join query. If
 * any are found, it runs a single update over their savepoints, then logs the number of rows
 * changed along with the ids. Errors from either phase are logged and rethrown as
 * CustomChangeException.
 */
package com.company.product.updater.updates.v10_3_2;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateSavepointBaseOnProtectedUntilPolicy extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("Starts...(please wait, it may take long time)");
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // VM backup objects that are not referenced by any job
            HasTypeId boTypeInfo = InventoryTypeService.getTypeInfo(BackupObject.class).getType();
            // A job object refers to a backup object through TARGETVID, which holds the type info
            // text, a dash and the id. Rows where the left join finds no match (jo.ID IS NULL) are
            // the unreferenced objects, and GROUP BY keeps each id once.
            String boWithoutJobSql = "SELECT bo.ID FROM BACKUPOBJECTS as bo LEFT JOIN JOBOBJECTS as jo on jo.TARGETVID = CONCAT('"
                    + boTypeInfo + "-', bo.ID) WHERE sourceType = " + BackupObject.SOURCE_TYPE.VM_BACKUP.ordinal()
                    + " AND jo.ID IS NULL GROUP BY bo.ID";
            List<Long> nonJobBoList = new ArrayList<>();
            try (CallableStatement select = conn.prepareCall(boWithoutJobSql);) {
                boolean hasResult = select.execute();
                ResultSet rs = select.getResultSet();
                if (hasResult && rs != null) {
                    while (rs.next()) {
                        nonJobBoList.add(rs.getLong(1));
                    }
                }
            }
            int spUpdatedCount = 0;
            // With no ids the update is skipped, since an empty IN list is not valid SQL, and the
            // updated count stays 0.
            if (nonJobBoList.size() > 0) {
                // Example: ids 5 and 9 give the list text "5,9", which is placed inside the IN
                // clause.
                String boListStr = nonJobBoList.stream().map(String::valueOf).collect(Collectors.joining(","));
                // Only savepoints whose protectedPolicy is null or 0 are switched to policy 1 with
                // job retention turned off. Savepoints that already carry another policy keep it.
                String updateSql = MessageFormat.format("update Savepoints set protectedPolicy={0}, useJobRetention={1} where (protectedPolicy is null OR protectedPolicy={2}) AND backupObjectSavepointId IN ({3})", wrapValue(1), wrapValue(false), wrapValue(0), boListStr);
                try (CallableStatement update = conn.prepareCall(updateSql);) {
                    spUpdatedCount = update.executeUpdate();
                } catch (Exception e) {
                    throw new CustomChangeException(e);
                }
            }
            log(MessageFormat.format("Updated savepoints that used job retention to keep forever (database scope). SP updated count: {0}, BO (non job) count: {1}, BO (non job) id={2}", spUpdatedCount, nonJobBoList.size(), nonJobBoList));
        } catch (Exception e) {
            log("Failed " + e.getMessage());
            throw new CustomChangeException(e);
        }
    }

}
