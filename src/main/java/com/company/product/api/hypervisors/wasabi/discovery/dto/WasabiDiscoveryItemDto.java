/*
 * Inventory view of an added Wasabi account, adding its type, access key and regions to the common
 * DiscoveryItemDto fields; it has no field that could carry the secret key.
 */
package com.company.product.api.hypervisors.wasabi.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added Wasabi account as the inventory shows it. The secret key is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiDiscoveryItemDto extends DiscoveryItemDto {

    /**
     * The storage service the account belongs to.
     */
    public enum TYPE {
        WASABI
    }

    private TYPE type;
    private String accessKey;
    private List<String> regions;
}
