/*
 * Declares the lifecycle of added S3-compatible accounts, from creation through editing and
 * rollback to a refresh of all of them, along with reads of one account or all accounts. Every
 * call reports failure through the checked S3CompatibleDiscoveryException, so each caller must
 * handle it.
 */
package com.company.product.api.hypervisors.s3compatible.discovery;

import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Remote API of the S3-compatible storage discovery: the accounts added to the inventory.
 */
public interface S3CompatibleDiscovery {

    DiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException;

    /**
     * Looks an account up by its numeric Long id. By contrast, rollback and the update request
     * address an account by a String vid.
     */
    S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException;

    void updateLastViewed(Long id) throws S3CompatibleDiscoveryException;

    /**
     * Returns a Long, the same id type that getDiscoveryItem and updateLastViewed accept.
     */
    Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    /**
     * Takes the same request type as update, but returns a list of OperationCheckResponseDto
     * results instead of void.
     */
    List<OperationCheckResponseDto> canEdit(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void rollback(String vid) throws S3CompatibleDiscoveryException;

    void refreshAll() throws S3CompatibleDiscoveryException;
}
