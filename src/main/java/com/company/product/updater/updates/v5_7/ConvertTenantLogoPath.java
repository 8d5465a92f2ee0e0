/*
 * Rewrites each tenant's stored logo path so the file name sits inside a tenant-data folder placed
 * in the logo's former directory. execute unwraps the JDBC connection and hands it to
 * convertPaths, which reads every Tenants row and updates the rows one at a time; any failure
 * becomes a CustomChangeException.
 */
package com.company.product.updater.updates.v5_7;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FilenameUtils;

/**
 * Moves each tenant logo path into the 'tenant-data' folder next to its original location.
 */
public class ConvertTenantLogoPath extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            convertPaths(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertPaths(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, Logo from Tenants");
        boolean hasResult = call.execute();

        int count = 0;

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long tenantId = rs.getLong(1);
                String logoPath = rs.getString(2);
                // Tenants without a logo are skipped and not counted.
                if (logoPath == null || logoPath.isEmpty()) {
                    continue;
                }

                log("processing Tenant with ID: " + tenantId);
                String path = FilenameUtils.getFullPath(logoPath);
                String name = FilenameUtils.getName(logoPath);
                // Example with '/' as separator: /data/logos/a.png splits into /data/logos/ and
                // a.png and becomes /data/logos/tenant-data/a.png; a bare a.png has an empty
                // prefix and becomes tenant-data/a.png.
                String finalPath = path + "tenant-data" + File.separator + name;

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update Tenants set Logo={0} where id={1}",
                        wrapValue(finalPath), wrapValue(tenantId)));
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("Tenant logo for tenantId={0} is {1}", tenantId, finalPath));
                count++;
            }
        }

        // Also logged when tenants exist but none has a logo, since skipped rows leave count at 0.
        if (count == 0) {
            log("no Tenants, nothing to update.");
        }

        // Closing the statement also closes its result set.
        call.close();
    }

}
