/*
 * Reports a tenant's allocated and used backup storage as two long values, settable either through
 * the constructor or through chained setters.
 */
package com.company.product.services.backup.core.call;

public class CollectTenantUsageBackupRepositoriesResponse {
    /**
     * Both fields default to 0 when the no-argument constructor is used and no setter is called.
     */
    private long allocatedBackupStorage;
    private long usedBackupStorage;

    public long getAllocatedBackupStorage() {
        return allocatedBackupStorage;
    }

    public long getUsedBackupStorage() {
        return usedBackupStorage;
    }

    /**
     * Setters return this. The no-argument constructor followed by both chained setters gives the
     * same result as the two-argument constructor.
     */
    public CollectTenantUsageBackupRepositoriesResponse setAllocatedBackupStorage(long allocatedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage;
        return this;
    }

    public CollectTenantUsageBackupRepositoriesResponse setUsedBackupStorage(long usedBackupStorage) {
        this.usedBackupStorage = usedBackupStorage;
        return this;
    }

    public CollectTenantUsageBackupRepositoriesResponse(long allocatedBackupStorage, long usedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage;
        this.usedBackupStorage = usedBackupStorage;
    }


    public CollectTenantUsageBackupRepositoriesResponse() {
    }
}
