/*
 * Adds login credentials and an SSH port to UpdateTransporterRequest for VMware transporters.
 * Setters return this for chaining, and fields never set read back as null.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

public class UpdateVmwareTransporterRequest extends UpdateTransporterRequest {

	private String username;
	private String password;
	/**
	 * Integer rather than int, so an omitted port stays null instead of becoming zero.
	 */
	private Integer sshPort;

	public UpdateVmwareTransporterRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	public UpdateVmwareTransporterRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public UpdateVmwareTransporterRequest setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Integer getSshPort() {
		return sshPort;
	}

}
