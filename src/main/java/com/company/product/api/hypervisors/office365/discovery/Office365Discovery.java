/*
 * Declares the remote operations on Office 365 tenants: listing, reading, creating, updating,
 * rolling back and refreshing them, plus the sign-in steps for granting permissions. The grant
 * runs in order: generateDeviceCode yields a user code and a device code, getAccessToken trades
 * the device code for an administrator token, that token goes into a GrantPermissionsRequestDto,
 * and the credentials in the grant response can then be used to create or update a tenant.
 */
package com.company.product.api.hypervisors.office365.discovery;

import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;

/**
 * Remote API of the Office 365 discovery: the tenants added to the inventory and the granting of
 * the permissions their applications need.
 */
public interface Office365Discovery {

    GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException;

    Office365DiscoveryItemDto getDiscoveryItem(Long id) throws Office365DiscoveryException;

    void updateLastViewed(Long id) throws Office365DiscoveryException;

    Long create(CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

    void update(UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

    void rollback(String vid) throws Office365DiscoveryException;

    void refreshAll() throws Office365DiscoveryException;

    /**
     * Creates a new application carrying the permissions of the requested services; on failure the
     * response holds an error message instead of credentials.
     */
    GrantPermissionsResponseDto createAndGrantNewPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

    /**
     * Adds the permissions to the application already named by the request's client id.
     */
    GrantPermissionsResponseDto grantExistingAppPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

    GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException;

    /**
     * Returns the token and user name, or a response with only an error set when the sign-in did
     * not succeed.
     */
    GetAccessTokenResponseDto getAccessToken(String deviceCode) throws Office365DiscoveryException;
}
