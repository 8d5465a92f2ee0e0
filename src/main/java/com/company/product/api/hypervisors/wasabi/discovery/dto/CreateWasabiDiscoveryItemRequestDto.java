/*
 * Request body for adding a Wasabi account; the update request extends it, so every field here is
 * also sent when an account is edited.
 */
package com.company.product.api.hypervisors.wasabi.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Wasabi account to add: its name in the inventory, type, keys and the regions to discover
 * (none means all).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateWasabiDiscoveryItemRequestDto {
    private String name;
    /**
     * Uses the TYPE enum declared in WasabiDiscoveryItemDto, so request and inventory item share
     * one set of account types.
     */
    private WasabiDiscoveryItemDto.TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
