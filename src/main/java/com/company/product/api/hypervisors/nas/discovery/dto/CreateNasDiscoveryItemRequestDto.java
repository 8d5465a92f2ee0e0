/*
 * Input to NasDiscovery.create and the base of the update request. The connection type decides
 * which path form is expected, and the transporter is given by its Long id, while the item DTO
 * reports it by vid.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file share to add: the name of its server, the kind of share, its path (\\server\share for
 * CIFS, server:/export for NFS), the account and mount options, and the transporter that mounts it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNasDiscoveryItemRequestDto {
    private String name;
    private NasDiscoveryItemDto.CONNECTION_TYPE connectionType;
    private Long transporterId;
    private String path;
    private String advancedMountOptions;
    private String username;
    private String password;
}
