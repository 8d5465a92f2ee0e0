/*
 * Extends the common discovery item with the share's connection type, path, mount options and
 * user, plus the vid of the mounting transporter.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added file share as the inventory shows it, with the vid of the share found by its last
 * discovery. The password is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItemDto extends DiscoveryItemDto {

    /**
     * Chooses the protocol, and with it the path form the create request expects.
     */
    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    private CONNECTION_TYPE connectionType;
    private String path;
    private String advancedMountOptions;
    private String username;
    private String transporterVid;
    private String fileShareVid;
}
