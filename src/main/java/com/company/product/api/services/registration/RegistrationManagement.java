/*
 * Offers three boolean checks on an instance id or an email, a registration call, and three bundle
 * calls that all take an isLast flag. Every method throws RegistrationManagementException.
 */
package com.company.product.api.services.registration;

import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;

/**
 * Remote API of product registration.
 */
public interface RegistrationManagement {

    void register(String fullname, String username, String email, String password, String ec2InstanceId) throws RegistrationManagementException;

    boolean checkAwsInstanceId(String instanceId) throws RegistrationManagementException;

    boolean checkUserEmailNonPublic(String email) throws RegistrationManagementException;

    boolean checkUserEmailNonFake(String email) throws RegistrationManagementException;

    /**
     * Takes the same isLast flag as isReadyToSendCrmBundle and createEncodedCrmBundle.
     */
    void markSendCrmBundleCompleted(boolean isLast) throws RegistrationManagementException;

    boolean isReadyToSendCrmBundle(boolean isLast) throws RegistrationManagementException;

    EncodedCrmBundleDto createEncodedCrmBundle(boolean isLast) throws RegistrationManagementException;
}

