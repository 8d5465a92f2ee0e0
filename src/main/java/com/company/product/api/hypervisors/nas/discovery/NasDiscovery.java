/*
 * Declares the remote operations on added NAS file shares: listing them with their states, reading
 * one by its Long id, creating one and updating one. Unlike the AWS and Office 365 discovery APIs,
 * it has no rollback, refresh or last-viewed calls. Failures surface as NasDiscoveryException.
 */
package com.company.product.api.hypervisors.nas.discovery;

import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;

/**
 * Remote API of the NAS discovery: the file shares (CIFS or NFS) added to the inventory.
 */
public interface NasDiscovery {

    GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException;

    NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException;

    /**
     * Returns the Long id of the new share, the id that getDiscoveryItem takes.
     */
    Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;

    /**
     * The share to change is named by the vid inside the request.
     */
    void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;
}
