/*
 * Inserts one default tape location with id 1, using the same localized text for both its name and
 * description and the current time in milliseconds as Added.
 */
package com.company.product.updater.updates.v9_0;

import com.company.product.services.i18n.Lang;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;
import java.sql.PreparedStatement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.joda.time.DateTime;

public class TapeFeatureInitiation extends AbstractCustomTaskChange {
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("Tape feature initiation");

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            PreparedStatement stmt = conn.prepareStatement("insert into TapeLocations (Id, Name, Description, Added) values(?, ?, ?, ?)");
            // The id is set explicitly to 1 rather than generated by the database.
            stmt.setLong(1, 1);
            stmt.setString(2, Lang.get("services.tape.location.default"));
            stmt.setString(3, Lang.get("services.tape.location.default"));
            // Added holds epoch milliseconds.
            stmt.setLong(4, new DateTime().getMillis());
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            // A failing insert or lookup is wrapped so Liquibase marks the change as failed.
            throw new CustomChangeException(e);
        }
    }
}
