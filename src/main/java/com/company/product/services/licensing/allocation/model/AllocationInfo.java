/*
 * Holds per-category allocation counts and combines them into workload totals. Most getters return
 * the stored value, which may be null. The workload getters substitute zero for null and, for
 * physical workstations and NAS size, convert through LicensingUtils before summing.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.api.licensing.LicensingUtils;

public class AllocationInfo {
    private Integer allocated;
    private Integer allocatedProtectedVms;
    private Integer allocatedForRtr;
    private Integer allocatedProtectedVmsForRtr;
    private Integer allocatedForMonitoring;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOffice365Users;
    private Integer allocatedOracleDatabases;
    private Long allocatedTotalNasSize;

    /**
     * Parameter order differs from field order: the NAS size, a Long, comes before the three RTR
     * and monitoring counts, so positional callers must follow this list.
     */
    public AllocationInfo(Integer allocated, Integer allocatedProtectedVms,
    					  Integer allocatedEc2Instances,
    					  Integer allocatedPhysicalServers,
    					  Integer allocatedPhysicalWorkstations,
    					  Integer allocatedOffice365Users,
    					  Integer allocatedOracleDatabases,
    					  Long allocatedTotalNasSize,
    					  Integer allocatedForRtr,
                          Integer allocatedProtectedVmsForRtr,
                          Integer allocatedForMonitoring) {
        this.allocated = allocated;
        this.allocatedProtectedVms = allocatedProtectedVms;
        this.allocatedEc2Instances = allocatedEc2Instances;
        this.allocatedPhysicalServers = allocatedPhysicalServers;
        this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
        this.allocatedOffice365Users = allocatedOffice365Users;
        this.allocatedOracleDatabases = allocatedOracleDatabases;
        this.allocatedTotalNasSize = allocatedTotalNasSize;
        this.allocatedForRtr = allocatedForRtr;
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        this.allocatedForMonitoring = allocatedForMonitoring;
    }

    public Integer getAllocated() {
        return allocated;
    }

    public Integer getAllocatedForRtr() {
        return allocatedForRtr;
    }

    public Integer getAllocatedProtectedVms() {
        return allocatedProtectedVms;
    }

    public Integer getAllocatedEc2Instances() {
		return allocatedEc2Instances;
	}

    public Integer getAllocatedPhysicalServers() {
		return allocatedPhysicalServers;
	}

    public Integer getAllocatedPhysicalWorkstations() {
		return allocatedPhysicalWorkstations;
	}

    /**
     * Derived on every call from the stored workstation count via LicensingUtils, with nothing
     * cached.
     */
    public Integer getAllocatedWorkloadsForPhysicalWorkstations() {
        return LicensingUtils.convertPhysicalWorkstationsToWorkloads(getAllocatedPhysicalWorkstations());
    }

    public Integer getAllocatedOffice365Users() {
		return allocatedOffice365Users;
	}

    /**
     * Computed on each call from allocatedTotalNasSize, which is passed as is, so a null size
     * reaches LicensingUtils unchanged.
     */
    public Integer getAllocatedWorkloadsForNas() {
        return LicensingUtils.convertNasToWorkloads(getAllocatedTotalNasSize(),  false);
	}

    public Integer getAllocatedOracleDatabases() {
		return allocatedOracleDatabases;
	}

    public Long getAllocatedTotalNasSize() {
		return allocatedTotalNasSize;
	}

    public Integer getAllocatedProtectedVmsForRtr() {
		return allocatedProtectedVmsForRtr;
	}

    public Integer getAllocatedForMonitoring() {
        return allocatedForMonitoring;
    }

	/**
	 * Fifteen unit kinds: nine general ones, then RTR variants for VM, socket and workload, then
	 * monitoring variants for workload, socket and VM.
	 */
	public enum UNIT_TYPE {
        VM,
        SOCKET,
        EC2_INSTANCES,
        PHYSICAL_SERVERS,
        PHYSICAL_WORKSTATIONS,
        WORKLOAD,
        OFFICE365_USERS,
        ORACLE_DATABASES,
        TOTAL_NAS_SIZE,
        VM_FOR_RTR,
        SOCKET_FOR_RTR,
        WORKLOAD_FOR_RTR,
        WORKLOAD_FOR_MONITORING,
        SOCKET_FOR_MONITORING,
        VM_FOR_MONITORING,
    }

    /**
     * Sums the VM, EC2, physical server and Oracle counts, each null read as zero, plus the
     * converted workstation and NAS workloads. Office 365 users and protected VMs are not part of
     * the sum. Example: allocated 10, EC2 null, servers 2 and Oracle 1 give 13 before the two
     * converted values are added.
     */
    public Integer getAllocatedWorkloads() {
		int vmAllocated = getAllocated() == null ? 0 : getAllocated();
		int ec2InstancesAllocated = getAllocatedEc2Instances() == null ? 0 : getAllocatedEc2Instances();
		int physicalServerAllocated = getAllocatedPhysicalServers() == null ? 0 : getAllocatedPhysicalServers();
		int oracleDatabaseAllocated = getAllocatedOracleDatabases() == null ? 0 : getAllocatedOracleDatabases();

		// Assigning to int unboxes the conversion results, so each conversion must return a
		// non-null Integer here or the call throws NullPointerException.
		int workloadsForPhysicalWorkstationsAllocated = getAllocatedWorkloadsForPhysicalWorkstations();
        int workloadsForNasAllocated = getAllocatedWorkloadsForNas();

        return vmAllocated + ec2InstancesAllocated + physicalServerAllocated + oracleDatabaseAllocated +
			workloadsForPhysicalWorkstationsAllocated + workloadsForNasAllocated;
	}

    /**
     * Uses only allocatedForRtr, not allocatedProtectedVmsForRtr, and turns null into 0.
     */
    public Integer getAllocatedWorkloadsForRtr() {
		return getAllocatedForRtr() == null ? 0 : getAllocatedForRtr();
	}

    /**
     * Same null-to-zero rule for the monitoring count: null gives 0 and 4 gives 4.
     */
    public Integer getAllocatedWorkloadsForMonitoring() {
        return getAllocatedForMonitoring() == null ? 0 : getAllocatedForMonitoring();
    }

}
