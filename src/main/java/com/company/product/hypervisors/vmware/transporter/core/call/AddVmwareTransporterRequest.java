/*
 * Carries the VMware-specific inputs for adding a transporter on top of AddTransporterRequest:
 * cluster, ESX host and VM ids, login credentials and an SSH port. Setters return this so calls
 * can be chained. Nothing is validated or defaulted here, so each getter returns null until its
 * setter has run.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class AddVmwareTransporterRequest extends AddTransporterRequest {

	/**
	 * Ids are boxed Longs, so an unset id reads as null rather than zero.
	 */
	private Long clusterId;
	private Long esxHostId;
	private Long vmId;
	private String username;
	private String password;
	/**
	 * Boxed Integer, so an unset port is null rather than zero and must be handled by whoever
	 * reads it.
	 */
	private Integer sshPort;

	public AddVmwareTransporterRequest setClusterId(Long clusterId) {
		this.clusterId = clusterId;
		return this;
	}

	public AddVmwareTransporterRequest setEsxHostId(Long esxHostId) {
		this.esxHostId = esxHostId;
		return this;
	}

	public AddVmwareTransporterRequest setVmId(Long vmId) {
		this.vmId = vmId;
		return this;
	}

	public AddVmwareTransporterRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	public AddVmwareTransporterRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public AddVmwareTransporterRequest setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
		return this;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public Long getEsxHostId() {
		return esxHostId;
	}

	public Long getVmId() {
		return vmId;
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
