/*
 * Turns per-job bandwidth throttling options into standalone throttling rules. Each job whose
 * JobOptions has mode 1 and a non-null unit and limit gets one new BandwidthThrottlingRules row,
 * built from that unit and limit with type 1, state 0 and the current time as both Added and
 * Updated. The new rule's generated id is then linked to the job's vid in
 * BandwidthThrottlingTargets. A running counter numbers the rule names and reports when nothing
 * was migrated.
 */
package com.company.product.updater.updates.v7_5;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.DatetimeUtils;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * converts the job options bandwidth throttling settings into bandwidth throttling rules
 */
public class ConvertBandwidthThrottlingJobBaseToRuleBase extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			// Unwraps the Liquibase connection to the raw JDBC connection; the cast assumes a
			// JdbcConnection.
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			
			// jobs
			convertBandwidthThrottlingRules(conn);
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	private void convertBandwidthThrottlingRules(Connection conn) throws SQLException, CustomChangeException {
		CallableStatement call = conn
				.prepareCall("select a.Id, b.BandwidthThrottlingUnit, b.BandwidthThrottlingLimit from Jobs a, JobOptions b where a.JobOptionsId = b.Id and b.BandwidthThrottlingUnit is not null and b.BandwidthThrottlingLimit is not null and b.BandwidthThrottlingMode = 1");
		// execute returns true only when the first result is a result set, which a plain select
		// should produce.
		boolean hasResult = call.execute();

		int count = 0;
		if (hasResult && call.getResultSet() != null) {
			ResultSet rs = call.getResultSet();

			while (rs.next()) {
				long jobId = rs.getLong(1);
				String unit = rs.getString(2);
				String limit = rs.getString(3);
				
				log("processing JobOptions with Job ID: " + jobId);
				
				// Epoch milliseconds as a string, used for both Added and Updated so a new rule
				// starts with equal timestamps.
				String now = String.valueOf(DatetimeUtils.getCurrentDatetime().getMillis());
				// All values except the name are formatted straight into the SQL text; limit and
				// unit are the raw strings read from JobOptions, and only Name is a bound
				// parameter.
				PreparedStatement call1 = conn
						.prepareStatement(MessageFormat
								.format("insert into BandwidthThrottlingRules(Name, Added, Updated, Type, LimitNumber, LimitUnit, State) values (?, {0}, {1}, {2}, {3}, {4}, {5})",
										now, // added
										now, // updated
										1, // type
										limit, // limit number
										unit, // limit unit
										0 // state
										), Statement.RETURN_GENERATED_KEYS);
				// The counter starts at 0, so the first migrated job gets "Auto created rule #0",
				// the second "#1", and so on.
				call1.setString(1, "Auto created rule #" + count); // name
				call1.executeUpdate();

				// The generated key is the new rule's id, which the target row below needs.
				ResultSet rs1 = call1.getGeneratedKeys();
				Long ruleId = null;
				if (rs1.next()) {
					ruleId = rs1.getLong(1);
				}
				
				// A missing key or an id of 0 is treated as a failed insert and reported through
				// the base class's exception helper.
				if (ruleId == null || 0 == ruleId) {
					exception("Cannot find the ID of the created Bandwidth Throttling Rule");	
				}
				
				call1.close();
				
				// target
				CallableStatement call2 = conn
						.prepareCall(MessageFormat
								.format("insert into BandwidthThrottlingTargets(RuleId, TargetVid) values ({0}, {1})",
										wrapValue(ruleId), 
										wrapValue(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, jobId))
										));
				// Links the rule to the job by the vid built from the JOB type and the job id.
				call2.executeUpdate();
				call2.close();

				// Incremented only after both inserts, so it counts migrated jobs as well as
				// numbering rule names.
				count++;
			}
		}
		// Stays 0 when the select returned no rows or no result set.
		if (count == 0) {
			log("no job options bandwidth throttling infos, nothing to migrate.");
		}
		call.close();
	}

}
