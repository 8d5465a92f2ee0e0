/*
 * Holds the result of a limited-license usage check: the hosts and licensed units counted for each
 * kind of item, the NAS usage, and the resulting limit state for sockets, VMs and protected VMs.
 * All values arrive through a constructor and are exposed only through getters, with no setters,
 * so the class's own methods never change an instance after creation. The ten-argument constructor
 * delegates to the eleven-argument one, which performs every assignment.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;

import java.util.Collection;

/**
 * Результат проверки лимитированной лицензии
 *
 */
public class CheckLimitedItemUsageResponse {

	/**
	 * The host list holds JobHostInfo, the NAS list holds UsedNasInfo, and every other item list
	 * holds LicensedUnitIdentifier.
	 */
	private Collection<JobHostInfo> hostList;
	private Collection<LicensedUnitIdentifier> vmList;
	private Collection<LicensedUnitIdentifier> ec2InstanceList;
	private Collection<LicensedUnitIdentifier> physicalServerList;
	private Collection<LicensedUnitIdentifier> physicalWorkstationList;
	private Collection<LicensedUnitIdentifier> office365UserList;
	private Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
	private Collection<UsedNasInfo> nasList;
	private LIMIT_STATE socketState;
	private LIMIT_STATE vmState;
	private LIMIT_STATE protectedVmState;

	/**
	 * This constructor leaves protectedVmState null for callers that do not supply it. Its
	 * fileShareList argument is stored in the nasList field and read back through getNasList.
	 */
	public CheckLimitedItemUsageResponse(Collection<JobHostInfo> hostList, Collection<LicensedUnitIdentifier> vmList, Collection<LicensedUnitIdentifier> ec2InstanceList, Collection<LicensedUnitIdentifier> physicalServerList, Collection<LicensedUnitIdentifier> physicalWorkstationList, Collection<LicensedUnitIdentifier> office365UserList, Collection<LicensedUnitIdentifier> oracleDatabaseServerList, Collection<UsedNasInfo> fileShareList, LIMIT_STATE socketState, LIMIT_STATE vmState) {
		this(hostList, vmList, ec2InstanceList, physicalServerList, physicalWorkstationList, office365UserList, oracleDatabaseServerList, fileShareList, socketState, vmState, null);
	}

	public CheckLimitedItemUsageResponse(Collection<JobHostInfo> hostList,
										 Collection<LicensedUnitIdentifier> vmList,
										 Collection<LicensedUnitIdentifier> ec2InstanceList,
										 Collection<LicensedUnitIdentifier> physicalServerList,
										 Collection<LicensedUnitIdentifier> physicalWorkstationList,
										 Collection<LicensedUnitIdentifier> office365UserList,
										 Collection<LicensedUnitIdentifier> oracleDatabaseServerList,
										 Collection<UsedNasInfo> nasList,
										 LIMIT_STATE socketState,
										 LIMIT_STATE vmState,
										 LIMIT_STATE protectedVmState) {
		// Collections are assigned by reference without copying, so later changes made through the
		// caller's references show through the getters. Null arguments are stored as null.
		this.hostList = hostList;
		this.vmList = vmList;
		this.ec2InstanceList = ec2InstanceList;
		this.physicalServerList = physicalServerList;
		this.physicalWorkstationList = physicalWorkstationList;
		this.office365UserList = office365UserList;
		this.oracleDatabaseServerList = oracleDatabaseServerList;
		this.nasList = nasList;
		this.socketState = socketState;
		this.vmState = vmState;
		this.protectedVmState = protectedVmState;
	}

	public LIMIT_STATE getSocketState() {
		return socketState;
	}

	public LIMIT_STATE getVmState() {
		return vmState;
	}

	/**
	 * Returns null when the response was built with the ten-argument constructor.
	 */
	public LIMIT_STATE getProtectedVmState() {
		return protectedVmState;
	}

	public Collection<JobHostInfo> getHostList() {
		return hostList;
	}

	public Collection<LicensedUnitIdentifier> getVmList() {
		return vmList;
	}

	public Collection<LicensedUnitIdentifier> getEc2InstanceList() {
		return ec2InstanceList;
	}

	public Collection<LicensedUnitIdentifier> getPhysicalServerList() {
		return physicalServerList;
	}

	public Collection<LicensedUnitIdentifier> getPhysicalWorkstationList() {
		return physicalWorkstationList;
	}

	public Collection<LicensedUnitIdentifier> getOracleDatabaseServerList() {
		return oracleDatabaseServerList;
	}

	public Collection<LicensedUnitIdentifier> getOffice365UserList() {
		return office365UserList;
	}

	/**
	 * Returns the collection passed as fileShareList or nasList, depending on which constructor
	 * built the response.
	 */
	public Collection<UsedNasInfo> getNasList() {
		return nasList;
	}
}
