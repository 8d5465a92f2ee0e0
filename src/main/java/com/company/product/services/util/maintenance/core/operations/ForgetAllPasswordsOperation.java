/*
 * Clears every stored password in the current tenant's database. It scans the JDBC metadata for
 * columns whose name contains PASSWORD and blanks them in every row, then nulls the SETTINGS rows
 * of password-type settings. run resolves the tenant's database configuration, opens its own JDBC
 * connection with those credentials and hands it to the static resetPasswordsForLatest, which
 * works with any open connection and logger. All columns are found before any update is issued,
 * and this code never rolls back updates that already ran.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Forgets every stored password of the current tenant's database, for when the key they were
 * encrypted with is lost: password columns of every table are cleared, and so are the password
 * settings. Users then enter the passwords again.
 */
@Component
public class ForgetAllPasswordsOperation {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws MaintenanceServiceException {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        // The master flag asks for the master tenant's configuration when the current tenant is
        // the master one.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
        // A fresh connection is opened with the configured URL and credentials, and
        // try-with-resources closes it whether the reset finishes or throws.
        try (Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword())) {
            // Settings are always included here; each log text goes to the alerter as the argument
            // of a localized info message.
            resetPasswordsForLatest(conn, dc.getPassword(), true, text -> alerter.l7info("services.maintenance.forget.passwords.log", text));
        } catch (Throwable t) {
            // Catching Throwable wraps errors as well as exceptions, so callers see one exception
            // type.
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * Clears the password columns of the current schema: columns whose name contains "PASSWORD",
     * to null where allowed and to an empty value otherwise. With includeSettings, the password
     * settings are cleared as well.
     */
    public static void resetPasswordsForLatest(Connection conn, @N String password, boolean includeSettings, SimpleLogger logger) throws Exception {
        DatabaseMetaData metaData = conn.getMetaData();
        List<String[]> columns = new ArrayList<>();
        // The "%" patterns match every table and column in the connection's catalog and schema;
        // per JDBC, a null schema does not narrow the search.
        try (ResultSet rs = metaData.getColumns(conn.getCatalog(), conn.getSchema(), "%", "%")) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                String column = rs.getString("COLUMN_NAME");
                // The name test ignores case, so both "user_password" and "PasswordHash" are
                // chosen; null names and anything in INFORMATION_SCHEMA are skipped.
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) || column == null || !column.toUpperCase().contains("PASSWORD")) {
                    continue;
                }
                // Only columnNoNulls counts as not nullable, so a column whose nullability is
                // unknown is set to null.
                boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                boolean binary = isBinary(rs.getInt("DATA_TYPE"));
                // Each entry holds table, column, nullable flag and binary flag, the flags kept as
                // "true"/"false" text and parsed back below.
                columns.add(new String[]{rs.getString("TABLE_NAME"), column, String.valueOf(nullable), String.valueOf(binary)});
            }
        }
        // All columns are gathered first, so the metadata result set is already closed when the
        // updates run.
        for (String[] c : columns) {
            // There is no where clause, so every row of the table is changed, including rows that
            // are already empty.
            String sql = "update " + quote(metaData, c[0]) + " set " + quote(metaData, c[1]) + " = ?";
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                // Nullable columns get SQL NULL typed as VARBINARY or VARCHAR; other columns get
                // an empty byte array or an empty string, matching their kind.
                if (Boolean.parseBoolean(c[2])) {
                    statement.setNull(1, Boolean.parseBoolean(c[3]) ? Types.VARBINARY : Types.VARCHAR);
                } else if (Boolean.parseBoolean(c[3])) {
                    statement.setBytes(1, new byte[0]);
                } else {
                    statement.setString(1, "");
                }
                int count = statement.executeUpdate();
                logger.log("cleared " + c[0] + "." + c[1] + " in " + count + " rows");
            }
        }
        if (includeSettings) {
            // Only settings flagged as passwords in the default settings map are touched; a
            // setting with no SETTINGS row updates 0 rows and is not logged.
            for (SettingMetadata setting : SettingsConstants.defaultSettingsMap.values()) {
                if (setting.isPassword()) {
                    try (PreparedStatement statement = conn.prepareStatement("update SETTINGS set VALUE = null where NAME = ?")) {
                        statement.setString(1, setting.getName());
                        if (statement.executeUpdate() > 0) {
                            logger.log("cleared setting " + setting.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only these four JDBC types count as binary; CLOB and every other type take the string path.
     */
    private static boolean isBinary(int type) {
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
    }

    private static String quote(DatabaseMetaData metaData, String identifier) throws Exception {
        // JDBC returns a space when identifier quoting is not supported, hence the blank check;
        // otherwise USERS becomes "USERS" with a driver that quotes with double quotes.
        String q = metaData.getIdentifierQuoteString();
        return q == null || q.trim().isEmpty() ? identifier : q + identifier + q;
    }
}
