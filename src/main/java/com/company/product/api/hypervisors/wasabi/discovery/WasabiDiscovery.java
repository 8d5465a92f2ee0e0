/*
 * Declares the remote operations on added Wasabi accounts: list them, fetch one by numeric id,
 * mark one viewed, create one and get its numeric id back, update or pre-check an update, roll
 * back by string vid, and refresh all. Every call may fail with the checked
 * WasabiDiscoveryException, so callers must handle it even for reads.
 */
package com.company.product.api.hypervisors.wasabi.discovery;

import com.company.product.api.hypervisors.wasabi.discovery.dto.CreateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.GetWasabiDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.UpdateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Remote API of the Wasabi discovery: the Wasabi accounts added to the inventory.
 */
public interface WasabiDiscovery {

    GetWasabiDiscoveryItemStatesResponseDto getDiscoveryItems() throws WasabiDiscoveryException;

    WasabiDiscoveryItemDto getDiscoveryItem(Long id) throws WasabiDiscoveryException;

    void updateLastViewed(Long id) throws WasabiDiscoveryException;

    Long create(CreateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException;

    void update(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException;

    List<OperationCheckResponseDto> canEdit(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException;

    void rollback(String vid) throws WasabiDiscoveryException;

    void refreshAll() throws WasabiDiscoveryException;
}
