/*
 * Declares the remote calls behind the Backblaze B2 pickers: a filtered list of accounts, the
 * buckets of one account, and a connection test that returns the endpoint's region and
 * certificate. Every call fails with BackblazeInventoryManagementException.
 */
package com.company.product.api.hypervisors.backblaze.inventory;

import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Remote API for picking Backblaze B2 accounts and buckets, and for checking an application key.
 */
public interface BackblazeInventoryManagement {

    /**
     * The ListRequest filters the accounts; each entry holds the account's id as text in its
     * value.
     */
    List<BackblazeSelectListItem> getBackblazeAccounts(ListRequest request) throws BackblazeInventoryManagementException;

    /**
     * Takes the discovery item's id as a Long, while the account list hands ids out as text.
     */
    List<BackblazeSelectListItem> getBucketsByAccount(Long discoveryItemId) throws BackblazeInventoryManagementException;

    /**
     * Checks the key pair before it is stored and answers with the region and the certificate the
     * user must accept.
     */
    ConnectBackblazeResponseDto connect(ConnectBackblazeRequestDto dto) throws BackblazeInventoryManagementException;
}
