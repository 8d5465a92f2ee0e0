/*
 * Input to BackblazeInventoryManagement.connect: a display name plus the key id and application
 * key used to sign in to B2.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Backblaze B2 application key to connect with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectBackblazeRequestDto {
    private String name;
    private String keyId;
    private String applicationKey;
}
