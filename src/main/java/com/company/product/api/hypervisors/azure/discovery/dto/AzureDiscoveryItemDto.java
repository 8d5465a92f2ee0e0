/*
 * Extends the common discovery item with the storage account name, the tenant id, client id and
 * client secret of the application used to reach it, and the number of blob containers found.
 */
package com.company.product.api.hypervisors.azure.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added Azure storage account with the application it is reached through, as the inventory
 * shows it, and how many blob containers it holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AzureDiscoveryItemDto extends DiscoveryItemDto {
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private Integer azureBlobContainerCount;
}
