/*
 * Immutable user name and password pair that Jackson builds from the script's "name" and
 * "password" fields; the recovery service reads a list of these from the recovery script's result.
 */
package com.company.product.services.rts.msad.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A recovered user and the password the recovery gave it, as listed in the recovered users report.
 */
public class MsAdUserInfo {
	private final String name;
	private final String password;

	@JsonCreator
	public MsAdUserInfo(@JsonProperty("name") String name, @JsonProperty("password") String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
