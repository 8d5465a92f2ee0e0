/*
 * Mutable holder for the name, host, login and port used to create a discovery item; each setter
 * returns this, so calls chain, and every field stays null until set.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

public class CreateNutanixDiscoveryItemRequest {

	private String name;
	private String host;
	private String username;
	private String password;
	/**
	 * Port is a boxed Integer, so a caller that never sets it leaves null rather than zero, and
	 * readers must handle that case.
	 */
	private Integer port;

	public String getName() {
		return name;
	}

	public CreateNutanixDiscoveryItemRequest setName(String name) {
		this.name = name;
		return this;
	}

	public String getHost() {
		return host;
	}

	public CreateNutanixDiscoveryItemRequest setHost(String host) {
		this.host = host;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public CreateNutanixDiscoveryItemRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public CreateNutanixDiscoveryItemRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public CreateNutanixDiscoveryItemRequest setPort(Integer port) {
		this.port = port;
		return this;
	}
}
