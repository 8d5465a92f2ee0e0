/*
 * Looks up the blob containers that belong to one Azure discovery item, filtering on the
 * container's discoveryItem attribute.
 */
package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lookups of the blob containers of an Azure storage account. Failures are wrapped in
 * AzureBlobContainerServiceException.
 */
@Service
public class AzureBlobContainerService {

    @Autowired
    private GenericResolver gr;

    /**
     * Sorted by name, ignoring case.
     */
    public List<AzureBlobContainer> getByDiscoveryItem(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // There is no filter on condition, so containers marked NOT_FOUND are returned as
            // well. The refresh relies on this both to key them by uuid and to clean up after a
            // failed add.
            return gr.getMultipleByAttribute(AzureBlobContainer.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new AzureBlobContainerServiceException(t);
        }
    }

    public int getAzureBlobContainerCount(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // Counts by the same discoveryItem attribute that getByDiscoveryItem filters on.
            return gr.getInstanceCount(AzureBlobContainer.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new AzureBlobContainerServiceException(t);
        }
    }
}
