/*
 * Declares the remote operations on added AWS accounts: listing them with their states, reading
 * one by id, creating, updating and rolling back, plus refreshing all of them. Every operation
 * signals failure with the checked AwsDiscoveryException.
 */
package com.company.product.api.hypervisors.aws.discovery;

import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.hypervisors.aws.discovery.dto.CreateAwsDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.aws.discovery.dto.GetAwsDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.aws.discovery.dto.UpdateAwsDiscoveryItemRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Remote API of the AWS discovery: the AWS accounts added to the inventory.
 */
public interface AwsDiscovery {

    GetAwsDiscoveryItemStatesResponseDto getDiscoveryItems() throws AwsDiscoveryException;

    AwsDiscoveryItemDto getDiscoveryItem(Long id) throws AwsDiscoveryException;

    void updateLastViewed(Long id) throws AwsDiscoveryException;

    /**
     * Returns the Long id of the new account, the same kind of id that getDiscoveryItem and
     * updateLastViewed take.
     */
    Long create(CreateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    void update(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    /**
     * Takes the same request type as update and answers with a list of check results, so a planned
     * change can be checked before it is applied.
     */
    List<OperationCheckResponseDto> canEdit(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    /**
     * Addresses the account by its String vid, not by the Long id used by the read methods.
     */
    void rollback(String vid) throws AwsDiscoveryException;

    void refreshAll() throws AwsDiscoveryException;
}
