/*
 * Immutable pair of a username and a password, set once by the constructor and handed back
 * unchanged by the two getters.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

/**
 * The account of a vCenter as the VMware inventory holds it.
 */
public class GetCredentialsResponse {

	private final String username;
	private final String password;

	public GetCredentialsResponse(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
