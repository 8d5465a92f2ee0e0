/*
 * Generates a random UUID and stores it in SETTINGS under the name system.product.instance.uuid as
 * a single Liquibase custom change step. The step fails unless the driver reports a generated key
 * for the insert.
 */
package com.company.product.updater.updates.v3_9;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * <p> Creates a product instance UUID. </p>
 */
public class CreateProductInstanceUuid implements CustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // A random UUID, so each run of this change stores a different value.
            UUID uuid = UUID.randomUUID();
            boolean created = false;

            String insertSql = "INSERT INTO SETTINGS (NAME, VALUE) VALUES(?, ?)";
            // Generated keys are requested only so the insert's success can be checked below.
            try (PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, "system.product.instance.uuid");
                statement.setString(2, uuid.toString());

                statement.executeUpdate();
                ResultSet rs = statement.getGeneratedKeys();
                // Success is judged by the driver returning at least one generated-key row; if no
                // key row comes back, created stays false and the step fails.
                if (rs.next()) {
                    created = true;
                }
            }
            if (!created) {
                throw new CustomChangeException("cannot create a product UUID");
            }
            System.out.println("CreateProductInstanceUuid: created a product UUID: " + uuid);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        // No confirmation text is given to Liquibase.
        return null;
    }

    @Override
    public void setUp() throws SetupException {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        // Returns null in place of a ValidationErrors object.
        return null;
    }
}
