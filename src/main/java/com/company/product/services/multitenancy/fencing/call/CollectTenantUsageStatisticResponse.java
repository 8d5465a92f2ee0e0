/*
 * Carries a tenant's allocated and used backup storage as two long values. The no-argument
 * constructor leaves both at zero, and the setters return this so that values can be chained after
 * construction.
 */
package com.company.product.services.multitenancy.fencing.call;

public class CollectTenantUsageStatisticResponse {
    private long allocatedBackupStorage;
    private long usedBackupStorage;

    public CollectTenantUsageStatisticResponse() {};

    /**
     * Both values are stored exactly as given; no unit conversion or range check happens here.
     */
    public CollectTenantUsageStatisticResponse(long allocatedBackupStorage, long usedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage;
        this.usedBackupStorage = usedBackupStorage;
    }

    public long getAllocatedBackupStorage() {
        return allocatedBackupStorage;
    }

    public long getUsedBackupStorage() {
        return usedBackupStorage;
    }

    public CollectTenantUsageStatisticResponse setAllocatedBackupStorage(long allocatedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage;

        return this;
    }

    public CollectTenantUsageStatisticResponse setUsedBackupStorage(long usedBackupStorage) {
        this.usedBackupStorage = usedBackupStorage;

        return this;
    }
}
