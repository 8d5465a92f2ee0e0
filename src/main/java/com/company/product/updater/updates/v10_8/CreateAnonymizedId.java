/*
 * Stores a newly generated random UUID in SETTINGS under the name system.product.anonymized.id, as
 * a Liquibase custom task. execute inserts the row through a prepared statement and counts a
 * returned generated key as a successful insert; the other interface methods do nothing or return
 * null. Every failure, including its own missing-key check, reaches Liquibase as a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v10_8;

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

public class CreateAnonymizedId implements CustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {

		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			String insertSql = "insert into SETTINGS (NAME, VALUE) values(?, ?)";
			// A fresh UUID is generated each time the change runs, so no two runs store the same
			// value.
			UUID anonymizedId = UUID.randomUUID();
			boolean created = false;

			try (PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
				statement.setString(1, "system.product.anonymized.id");
				statement.setString(2, String.valueOf(anonymizedId));
				
				statement.executeUpdate();

				ResultSet rs = statement.getGeneratedKeys();
				// An insert that returns no generated key counts as a failure even if the row was
				// written.
				if (rs.next()) {
					created = true;
				}
			}

			if (!created) {
				// Caught by the outer catch below and wrapped once more in another
				// CustomChangeException.
				throw new CustomChangeException("cannot create an anonymized id");
			}

			System.out.println("CreateAnonymizedId: created an anonymized id: " + anonymizedId);

		} catch (Exception ex) {
			throw new CustomChangeException(ex);
		}
	}

	@Override
	public String getConfirmationMessage() {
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
		return null;
	}
}
