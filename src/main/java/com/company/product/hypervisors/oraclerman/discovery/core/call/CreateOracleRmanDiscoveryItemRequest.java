/*
 * Holds the values for creating a discovery item: a name, an item type, a host and database SID,
 * operating-system and database credentials, and an SSH port. Every setter returns the same
 * instance, so calls can be chained. Nothing is checked when a value is set, so any field stays
 * null until it is assigned. UpdateOracleRmanDiscoveryItemRequest in this package extends it and
 * adds the item being changed and a confirmation flag.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

public class CreateOracleRmanDiscoveryItemRequest  {

	private String name;
	private OracleRmanDiscoveryItem.TYPE type;
	private String host;
	private String databaseSid;
	private String osUsername;
	/**
	 * Kept as plain text exactly as passed in, with no masking, and handed back unchanged by its
	 * getter.
	 */
	private String osPassword;
	private String dbUsername;
	/**
	 * Like osPassword, the database password is kept as plain text and returned unchanged by its
	 * getter.
	 */
	private String dbPassword;
	/**
	 * A boxed Integer, so an unset port stays null instead of defaulting to zero; callers that
	 * unbox it must handle null.
	 */
	private Integer sshPort;

	public String getName() {
		return name;
	}

	public OracleRmanDiscoveryItem.TYPE getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getDatabaseSid() {
		return databaseSid;
	}

	public String getOsUsername() {
		return osUsername;
	}

	public String getOsPassword() {
		return osPassword;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public Integer getSshPort() {
		return sshPort;
	}

	public CreateOracleRmanDiscoveryItemRequest setName(String name) {
		this.name = name;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setType(OracleRmanDiscoveryItem.TYPE type) {
		this.type = type;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setHost(String host) {
		this.host = host;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setDatabaseSid(String databaseSid) {
		this.databaseSid = databaseSid;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setOsUsername(String osUsername) {
		this.osUsername = osUsername;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setOsPassword(String osPassword) {
		this.osPassword = osPassword;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
		return this;
	}

	public CreateOracleRmanDiscoveryItemRequest setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
		return this;
	}

}
