/*
 * Removes the two self-service roles from ROLES when not in multitenant mode, and does nothing in
 * multitenant mode.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class MigrateRoleData extends AbstractCustomTaskChange {
    /**
     * Each entry carries its own single quotes, so joining the entries with commas gives a ready
     * SQL IN list: ('Self-service administrator','Self-service user').
     */
    private static final String[] ROLE_NOT_SUPPORT_IN_SINGLE_TENANT = {
            "'Self-service administrator'",
            "'Self-service user'"
    };

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            if (UserdataSettingsServiceImpl.isMultitenantMode()) {
                return;
            }

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            var sql = "delete from ROLES where NAME IN (" + String.join(",", ROLE_NOT_SUPPORT_IN_SINGLE_TENANT) + ")";
            executeStatement(conn, sql);
        } catch (Exception e) {
            // Only a fixed message is passed here; the caught exception is not chained.
            throw new CustomChangeException("error while delete roles Self-service administrator and Self-service user");
        }
    }
}
