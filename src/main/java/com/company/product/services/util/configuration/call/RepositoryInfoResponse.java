/*
 * Describes one backup repository by its data storage type and two flags, generic and saas; each
 * setter returns this, so a response can be built from a no-argument instance in one chained
 * expression.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.backup.repository.model.BackupRepository;

public class RepositoryInfoResponse {
    
    /**
     * Stays null, and both flags stay false, until the matching setter is called.
     */
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private boolean           generic;
    private boolean saas;
    
    public BackupRepository.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }
    
    public RepositoryInfoResponse setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }
    
    public boolean isGeneric() {
        return generic;
    }
    
    public RepositoryInfoResponse setGeneric(boolean generic) {
        this.generic = generic;
        return this;
    }    
    public boolean isSaas() {
        return saas;
    }
    
    public RepositoryInfoResponse setSaas(boolean saas) {
        this.saas = saas;
        return this;
    }
    
}
