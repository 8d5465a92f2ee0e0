/*
 * Declares the reads behind the S3-compatible pickers and the endpoint check. All three calls fail
 * with the checked S3CompatibleInventoryManagementException.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleHostDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleSelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Remote API for picking S3-compatible accounts and buckets, and for checking an endpoint.
 */
public interface S3CompatibleInventoryManagement {

    List<S3CompatibleSelectListItem> getS3CompatibleAccounts(ListRequest request) throws S3CompatibleInventoryManagementException;

    /**
     * Takes the account as a Long, while list entries carry their value as a String. A value
     * picked from a list must be converted before it is passed here.
     */
    List<S3CompatibleSelectListItem> getBucketsByAccount(Long accountId) throws S3CompatibleInventoryManagementException;

    /**
     * The endpoint is passed inside S3CompatibleHostDto together with a name, and the certificate
     * details come back in the response.
     */
    ConnectS3CompatibleResponseDto connect(S3CompatibleHostDto dto) throws S3CompatibleInventoryManagementException;
}
