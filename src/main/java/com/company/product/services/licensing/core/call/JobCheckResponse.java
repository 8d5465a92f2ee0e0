/*
 * Reports the outcome of a job licensing check: whether the job is licensed, its licensing job
 * status, and the hosts, per-kind unit identifiers and NAS usage it involves. All fields are final
 * and set once by the constructor, and the class has only getters, so the references cannot change
 * after construction. The collections themselves are stored as passed in, so their contents stay
 * fixed only as long as the caller keeps them fixed.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.Collection;

public class JobCheckResponse {
    private final boolean licensed;
    private final LicensingJobStatus licensedUnitJobStatus;
    private final Collection<JobHostInfo> hostList;
    private final Collection<LicensedUnitIdentifier> vmList;
    private final Collection<LicensedUnitIdentifier> ec2InstanceList;
    private final Collection<LicensedUnitIdentifier> physicalServerList;
    private final Collection<LicensedUnitIdentifier> physicalWorkstationList;
    private final Collection<LicensedUnitIdentifier> office365UserList;
    private final Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
    /**
     * NAS usage is held as UsedNasInfo rather than LicensedUnitIdentifier, so it is kept apart
     * from the other unit lists.
     */
    private final Collection<UsedNasInfo> nasList;

    /**
     * Arguments are positional, and six of them share the type Collection<LicensedUnitIdentifier>.
     * Swapping, say, ec2InstanceList and physicalServerList compiles without error and silently
     * returns each list from the other getter. Keep the order vmList, ec2InstanceList,
     * physicalServerList, physicalWorkstationList, office365UserList, oracleDatabaseServerList.
     */
    public JobCheckResponse(boolean licensed,
                            LicensingJobStatus licensedUnitJobStatus,
                            Collection<JobHostInfo> hostList,
                            Collection<LicensedUnitIdentifier> vmList,
                            Collection<LicensedUnitIdentifier> ec2InstanceList,
                            Collection<LicensedUnitIdentifier> physicalServerList,
                            Collection<LicensedUnitIdentifier> physicalWorkstationList,
                            Collection<LicensedUnitIdentifier> office365UserList,
                            Collection<LicensedUnitIdentifier> oracleDatabaseServerList,
                            Collection<UsedNasInfo> nasList) {
        this.licensed = licensed;
        this.licensedUnitJobStatus = licensedUnitJobStatus;
        // No null checks or copies are made, so a null argument comes back as null from its
        // getter.
        this.hostList = hostList;
        this.vmList = vmList;
        this.ec2InstanceList = ec2InstanceList;
        this.physicalServerList = physicalServerList;
        this.physicalWorkstationList = physicalWorkstationList;
        this.office365UserList = office365UserList;
        this.oracleDatabaseServerList = oracleDatabaseServerList;
        this.nasList = nasList;
    }

    public boolean isLicensed() {
        return this.licensed;
    }

    public LicensingJobStatus getLicensedUnitJobStatus() {
        return this.licensedUnitJobStatus;
    }

    public Collection<JobHostInfo> getHostList() {
        return this.hostList;
    }

    public Collection<LicensedUnitIdentifier> getVmList() {
        return this.vmList;
    }

    public Collection<LicensedUnitIdentifier> getEc2InstanceList() {
        return this.ec2InstanceList;
    }

    public Collection<LicensedUnitIdentifier> getPhysicalServerList() {
        return this.physicalServerList;
    }

    public Collection<LicensedUnitIdentifier> getPhysicalWorkstationList() {
        return this.physicalWorkstationList;
    }

    public Collection<LicensedUnitIdentifier> getOffice365UserList() {
        return this.office365UserList;
    }

    public Collection<LicensedUnitIdentifier> getOracleDatabaseServerList() {
        return this.oracleDatabaseServerList;
    }

    public Collection<UsedNasInfo> getNasList() {
        return this.nasList;
    }
}
