/*
 * Adds String connection settings and a boxed container count, all null until set. Its own setters
 * return InventoryDiscoveryItemDto, while the inherited ones return DiscoveryItemDto.
 */
package com.company.product.api.services.hypervisor.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a discovery item for the inventory screen: the common data, plus the settings of the
 * item's own type that its inventory collector fills in.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryDiscoveryItemDto extends DiscoveryItemDto {
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private Integer azureBlobContainerCount;
}
