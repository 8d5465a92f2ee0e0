/*
 * Moves the schema from 1.0.1 to 1.0.2 on the master tenant's database in one custom update. It
 * drops UUID from VMWARE_VCHOSTS, looks up and drops the constraint covering INSTANCEUUID on
 * VMWARE_VIRTUALMACHINES, then makes that table's UUID column nullable. The statements run in that
 * order on one connection, and any DatabaseManagementServiceException is rethrown as an unchecked
 * RuntimeException.
 */
package com.company.product.updater.updates;

import com.company.product.services.i18n.Lang;
import com.company.product.updater.UpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.ResultSet;
import java.sql.Statement;

@UpdateStepDefinition(from = "1.0.1", to = "1.0.2", description = "Update the database.")
public class Update1 implements UpdateStep {

    @Override
    public void doUpdate(DatabaseManagementService databaseManagementService) {
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            // The update is labelled with the localized updater.update1.name text and uses the
            // updater Hibernate config.
            databaseManagementService.runCustomUpdate(dc, Lang.get("updater.update1.name"), "config/updater.hibernate.cfg.xml", c -> {
                c.setAutoCommit(true);//so we don't need special handling/commit at the end of each statement.
                Statement s1 = null;
                Statement s2 = null;
                Statement s3 = null;
                Statement s4 = null;
                try {
                    //VcHosts
                    s1 = c.createStatement();
                    // toUpperCase yields VMWARE_VCHOSTS and VMWARE_VIRTUALMACHINES, the same
                    // upper-case form that the constraint lookup uses.
                    s1.executeUpdate("ALTER TABLE " + "vmware_VcHosts".toUpperCase() + " DROP COLUMN UUID");

                    //VMs
                    s2 = c.createStatement();
                    // Finds the constraint by its column list, since the code does not fix the
                    // constraint's name.
                    s2.execute("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME='VMWARE_VIRTUALMACHINES' AND COLUMN_LIST IN ('INSTANCEUUID')");
                    ResultSet rs = s2.getResultSet();
                    // The result of next is not checked; with no matching row, getString throws an
                    // SQLException and the later statements do not run.
                    rs.next();
                    String constraintName = rs.getString(1);
                    s3 = c.createStatement();
                    // IF EXISTS keeps this statement from failing when the named constraint is
                    // already gone.
                    s3.executeUpdate("ALTER TABLE " + "vmware_VirtualMachines".toUpperCase() + " DROP CONSTRAINT IF EXISTS " + constraintName);
                    s4 = c.createStatement();
                    s4.executeUpdate("ALTER TABLE " + "vmware_VirtualMachines".toUpperCase() + " ALTER COLUMN UUID SET NULL");
                } finally {
                    // Closes all four statements, including any still null because an earlier step
                    // threw; under JDBC, the ResultSet closes with s2.
                    HibernateUtils.closeResource(new Statement[]{s1, s2, s3, s4});
                }
            });
        } catch (DatabaseManagementServiceException e) {
            throw new RuntimeException(e);
        }
    }

}
