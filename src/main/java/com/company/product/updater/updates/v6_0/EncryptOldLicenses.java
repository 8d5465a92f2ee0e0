/*
 * Rewrites every stored license in LICENSES in encrypted form, as a Liquibase custom change.
 * getLicenses first reads all uuid and fullLicense pairs into memory and closes its result set,
 * then execute hands each one to encryptLicense with one shared LicensingApiServiceImpl.
 * encryptLicense deserializes the bytes with the flag false, serializes them again with true and
 * writes the result back by uuid. A failure while loading the list aborts the change, but a
 * failure on one license is only logged and the loop goes on.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.api.licensing.LicensingApiService;
import com.company.product.api.licensing.LicensingApiServiceImpl;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.licensing.license.model.License;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class EncryptOldLicenses extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try
        {
            Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();

            // One service instance serves every license in the loop.
            LicensingApiService licensingApiService = new LicensingApiServiceImpl();
            List<License> licenses = getLicenses(conn);
            for (License license : licenses)
            {
                encryptLicense(license, conn, licensingApiService);
            }
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }

    private void encryptLicense(License license, Connection conn, LicensingApiService licensingApiService) {
        try {
            // A null result leaves that license row unchanged.
            ProductLicense productLicense = licensingApiService.deserialize(license.getFullLicense(), false);
            if (productLicense != null)
            {
                //Serialize with encryption parameter TRUE.
                byte[] encryptedBytes = licensingApiService.serialize(productLicense, true);
                PreparedStatement stmt = conn.prepareStatement("update LICENSES set fullLicense = ? where uuid = ?");
                stmt.setBytes(1, encryptedBytes);
                stmt.setString(2, license.getUuid());
                stmt.execute();
                stmt.close();
            }
        }
        catch (Throwable t) {
            // Catching Throwable keeps one unreadable license from stopping the others; only its
            // message reaches the log.
            log(t.getMessage());
        }
    }

    private List<License> getLicenses(Connection conn) throws SQLException {
        String sql = "Select uuId, fullLicense from LICENSES";
        List<License> licenses = new LinkedList<>();

        // All rows are read before any update runs, so the updates never touch a table that is
        // still being iterated.
        ResultSet rs = conn.createStatement().executeQuery(sql);

        while (rs.next())
        {
            String uuId = rs.getString("uuId");
            byte[] fullLicense = rs.getBytes("fullLicense");
            License license = new License();
            license.setUuid(uuId);
            license.setFullLicense(fullLicense);
            licenses.add(license);
        }
        rs.close();

        return licenses;
    }
}
