/*
 * Gives each backup repository that lacks one a new row in BACKUPREPOSITORYSELFHEALINFO and links
 * it through BACKUPREPOSITORIES.BACKUPREPOSITORYSELFHEALINFOID. It walks all repositories, inserts
 * a default-valued row for each missing link, reads the generated key and writes it back with an
 * UPDATE. Repositories that are already linked are left as they are, so a rerun adds nothing for
 * them.
 */
package com.company.product.updater.updates.v3_8;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CreateSelfHealInfoForRepositories implements CustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
			CallableStatement call = conn.prepareCall("select id, name, backuprepositoryselfhealinfoid from BackupRepositories");
			boolean hasResult = call.execute();
			if (hasResult && call.getResultSet() != null) {				
				ResultSet rs = call.getResultSet();
				int count = 0;
				while (rs.next()) {
					long brId = rs.getLong(1);
					String name = rs.getString(2);
					// The value is read as an object rather than a long so that a NULL link shows
					// as null; getLong would report it as 0.
					Object brshiId = rs.getObject(3);
					// Every repository is counted, linked or not, so the "nothing to update"
					// message below appears only when the table has no rows.
					count++;
					if (brshiId != null) {
						System.out.println("CreateSelfHealInfoForRepositories: skipping '" + name + "' since it already has self-heal info.");
						continue;
					}
					PreparedStatement call1 = conn.prepareStatement("insert into BACKUPREPOSITORYSELFHEALINFO default values", Statement.RETURN_GENERATED_KEYS);
					call1.execute();
					ResultSet rs1 = call1.getGeneratedKeys();
					if (rs1.next()) {
						long shiId = rs1.getLong(1);
						// The ids are passed as strings because MessageFormat would format a
						// number with locale grouping, for example 12345 as '12,345' in an English
						// locale, which would break the SQL.
						CallableStatement call2 = conn.prepareCall(MessageFormat.format("update BACKUPREPOSITORIES set BACKUPREPOSITORYSELFHEALINFOID={0} where id={1}", Long.toString(shiId), Long.toString(brId)));
						call2.execute();
						call2.close();
						System.out.println("CreateSelfHealInfoForRepositories: updated '" + name + "'");
					}
					else {
						// Without a generated key the repository stays unlinked and the loop moves
						// on to the next row.
						System.err.println("CreateSelfHealInfoForRepositories: WARNING! Cannot get generated ID for '" + name + "', skipping update.");
					}
					call1.close();
				}
				if (count == 0) {
					System.out.println("CreateSelfHealInfoForRepositories: no repositories, nothing to update.");
				}
			}
			else {
				System.out.println("CreateSelfHealInfoForRepositories: no repositories, nothing to update.");
			}
			call.close();
		}
		catch (Exception e) {
			throw new CustomChangeException(e);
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
