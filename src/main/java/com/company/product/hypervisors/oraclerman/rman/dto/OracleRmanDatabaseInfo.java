/*
 * Holds summary facts about one database (name, version, size, log mode, time zone and a state
 * taken from the database model's enum) with chaining setters. isDatabaseOpened reports whether
 * state is OPENED, and toString formats the values for logs.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

public class OracleRmanDatabaseInfo {

	private String name;
	private String version;
	private Long size;
	private String logMode;
	private String timezone;
	private OracleRmanDatabase.STATE state;


	public String getName() {
		return name;
	}

	public OracleRmanDatabaseInfo setName(String name) {
		this.name = name;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public OracleRmanDatabaseInfo setVersion(String version) {
		this.version = version;
		return this;
	}

	public Long getSize() {
		return size;
	}

	public OracleRmanDatabaseInfo setSize(Long size) {
		this.size = size;
		return this;
	}

	public String getLogMode() {
		return logMode;
	}

	public OracleRmanDatabaseInfo setLogMode(String logMode) {
		this.logMode = logMode;
		return this;
	}

	public String getTimezone() {
		return timezone;
	}

	public OracleRmanDatabaseInfo setTimezone(String timezone) {
		this.timezone = timezone;
		return this;
	}

	public OracleRmanDatabase.STATE getState() {
		return state;
	}

	public OracleRmanDatabaseInfo setState(OracleRmanDatabase.STATE state) {
		this.state = state;
		return this;
	}

	/**
	 * Calls equals on the constant, so a null state returns false rather than throwing.
	 */
	public boolean isDatabaseOpened(){
		return OracleRmanDatabase.STATE.OPENED.equals(getState());
	}

	@Override
	public String toString() {
		// State is read through name(), so unlike the other fields it makes toString throw
		// NullPointerException when unset. The printed label is OracleRmanDatabaseInfoResponse,
		// not this class's name.
		return "OracleRmanDatabaseInfoResponse{"
				+ "name='" + name + '\''
				+ ", state='" + state.name() + '\''
				+ ", version='" + version + '\''
				+ ", size=" + size
				+ ", logMode='" + logMode +'\''
				+ ", timezone='" + timezone +'\''
				+ '}';
	}
}
