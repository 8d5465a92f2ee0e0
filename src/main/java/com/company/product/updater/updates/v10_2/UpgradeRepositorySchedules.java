/*
 * Rewrites the ten schedule columns of every backuprepositorymaintenanceinfo row from
 * semicolon-separated text into JSON. execute takes the raw JDBC connection from Liquibase and
 * hands it to convertSchedules. That method reads each row, passes each column through
 * serializeToJson and writes the row back with one update per row. serializeToJson parses the text
 * with convert, which builds a DAILY Schedule through createDaily, and wraps it in a versioned
 * SerializedSchedule before Gson turns it into JSON. Any failure, including a parse error, is
 * rethrown as CustomChangeException.
 */
package com.company.product.updater.updates.v10_2;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.serialization.SerializationUtils;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class UpgradeRepositorySchedules extends AbstractCustomTaskChange{

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			// The Liquibase connection wrapper is unwrapped here so that plain JDBC statements can
			// be prepared on it.
			Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			convertSchedules(connection);
		} catch (Exception e) {
			// Wrapping every exception makes Liquibase see the change as failed instead of
			// carrying on half-converted.
			throw new CustomChangeException(e);
		}
	}

	private void convertSchedules(Connection connection) throws SQLException {
		log("processing repository maintenance schedules.");
		
		CallableStatement call = connection
				.prepareCall("select id, selfhealschedule, selfhealscheduledesired, consolidationschedule, consolidationscheduledesired, verificationschedule, verificationscheduledesired, detachschedule, detachscheduledesired, attachschedule, attachscheduledesired from backuprepositorymaintenanceinfo");
		boolean hasResult = call.execute();
		int count = 0;

		if (hasResult && call.getResultSet() != null) {
			ResultSet rs = call.getResultSet();
			while (rs.next()) {
				// Columns are read by position, so they must stay in the same order as the select
				// list above.
				long id = rs.getLong(1);
				String selfHealSchedule = rs.getString(2);
				String selfHealScheduleDesired = rs.getString(3);
				String consolidationSchedule = rs.getString(4);
				String consolidationScheduleDesired = rs.getString(5);
				String verificationSchedule = rs.getString(6);
				String verificationScheduleDesired = rs.getString(7);
				String detachSchedule = rs.getString(8);
				String detachScheduleDesired = rs.getString(9);
				String attachSchedule = rs.getString(10);
				String attachScheduleDesired = rs.getString(11);

				log("processing BackupRepositoryMaintenanceInfo with ID: " + id);

				// Null and empty values come back unchanged, so those columns are written back as
				// they were.
				selfHealSchedule = serializeToJson(selfHealSchedule);
				selfHealScheduleDesired = serializeToJson(selfHealScheduleDesired);
				consolidationSchedule = serializeToJson(consolidationSchedule);
				consolidationScheduleDesired = serializeToJson(consolidationScheduleDesired);
				verificationSchedule = serializeToJson(verificationSchedule);
				verificationScheduleDesired = serializeToJson(verificationScheduleDesired);
				detachSchedule = serializeToJson(detachSchedule);
				detachScheduleDesired = serializeToJson(detachScheduleDesired);
				attachSchedule = serializeToJson(attachSchedule);
				attachScheduleDesired = serializeToJson(attachScheduleDesired);
				
				// MessageFormat places each wrapValue result straight into the SQL text. The ten
				// schedule values fill {0} to {9} in select order and the row id fills {10}.
				CallableStatement updateCall = connection.prepareCall(MessageFormat.format(
						"update backuprepositorymaintenanceinfo set selfhealschedule={0}, selfhealscheduledesired={1}, consolidationschedule={2}, consolidationscheduledesired={3}, verificationschedule={4}, verificationscheduledesired={5}, detachschedule={6}, detachscheduledesired={7}, attachschedule={8}, attachscheduledesired={9} where id={10}",
						wrapValue(selfHealSchedule), wrapValue(selfHealScheduleDesired),
						wrapValue(consolidationSchedule), wrapValue(consolidationScheduleDesired),
						wrapValue(verificationSchedule), wrapValue(verificationScheduleDesired),
						wrapValue(detachSchedule), wrapValue(detachScheduleDesired),
						wrapValue(attachSchedule), wrapValue(attachScheduleDesired),
						wrapValue(id)));
				updateCall.execute();
				// Each row's statement is closed as soon as it has run, so only one update
				// statement is open at a time.
				updateCall.close();
				// Counts rows that were updated, not individual columns, for the summary log line.
				count++;
			}
		}
		
		log("processed maintenance schedules from " +count + " repositories.");
		call.close();
	}

	private String serializeToJson(String scheduleString) {
		// A null or empty input skips parsing entirely and is returned as it came in.
		if (scheduleString != null && !scheduleString.isEmpty()) {
			Schedule schedule = convert(scheduleString);
			SerializedSchedule dto = new SerializedSchedule().setSchedule(schedule)
					.setVersion(SerializedSchedule.VERSION_ID);
			log("converting schedule: " + scheduleString);
			// The versioned wrapper is what gets stored, not the bare Schedule, so later code can
			// tell which format version it reads.
			scheduleString = SerializationUtils.getSharedGsonInstance().toJson(dto);
		}
		
		return scheduleString;
	}

	/**
	 * Parses "start;timezone;on" plus optional parts. It needs at least three parts, and the start
	 * and end times must be in hh:mm:ss form or Time.valueOf throws. For example, "08:00:00;UTC;3"
	 * gives start 08:00:00, timezone UTC, on 3, no end time and every 1.
	 */
	public Schedule convert(String schedule) {
		if (schedule == null) {
			return null;
		}
		String[] scheduleParts = schedule.split(";");
		Time startTime = Time.valueOf(scheduleParts[0]);
		String timezone = scheduleParts[1];
		Integer on = Integer.valueOf(scheduleParts[2]);
		Time endTime = null;
		Integer everyWeeks = 1;
		// With five or more parts, the fourth is always an end time or the null literal and the
		// fifth the week interval. Any further parts are ignored.
		if(scheduleParts.length >= 5){
			if(!"null".equalsIgnoreCase(scheduleParts[3])){
				endTime = Time.valueOf(scheduleParts[3]);
			}
			everyWeeks = Integer.valueOf(scheduleParts[4]);
		}
		else if(scheduleParts.length >= 4 && scheduleParts[3] != null && !"null".equalsIgnoreCase(scheduleParts[3])){
			if(StringUtils.isNumeric(scheduleParts[3])){
				everyWeeks = Integer.valueOf(scheduleParts[3]);
			}
			else{
				endTime = Time.valueOf(scheduleParts[3]);
			}
		}
		// Uuid, name, reference time and effective date are left null because the old text format
		// has no fields for them.
		return createDaily(null, null, startTime, endTime, timezone, on, null, null, everyWeeks);
	}
	
	/**
	 * Always builds a DAILY schedule with everyType null, copying the remaining arguments directly
	 * into the Schedule.
	 */
	public Schedule createDaily(String uuid, String name, Time startTime, @N Time endTime,
			String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate, Integer every) {
			
			return new Schedule().setType(ScheduleConstants.ScheduleType.DAILY).setStartTime(startTime)
					.setEndTime(endTime).setEveryType(null).setTimezone(timezone).setOn(on).setEvery(every)
					.setName(name).setReferenceTime(referenceTime).setUuid(uuid).setEffectiveDate(effectiveDate);
		}
}
