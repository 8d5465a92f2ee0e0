/*
 * Reads, saves and resets branding settings, and uploads branding images through a session. The
 * string id that createSession returns is what getSessionState, attachImageToSession,
 * applyBranding and closeSession take as sessionUuid. Every method except isConfigured throws the
 * checked BrandingManagementException.
 */
package com.company.product.api.services.branding;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.branding.dto.ImageAttributeDto;
import com.company.product.api.services.branding.dto.ImageSessionStateDto;

import java.io.File;
import java.util.Map;

/**
 * Remote API of branding.
 */
public interface BrandingManagement {

    /**
     * Declares no exception, unlike every other method here.
     */
    boolean isConfigured();

    BrandingInfoHolderDto getConfiguration() throws BrandingManagementException;

    Map<String, ImageAttributeDto> getImageAttributes() throws BrandingManagementException;

    void resetConfiguration() throws BrandingManagementException;

    void saveConfiguration(BrandingInfoHolderDto brandingInfo) throws BrandingManagementException;

    void applyBranding(String sessionUuid) throws BrandingManagementException;

    String createSession() throws BrandingManagementException;

    ImageSessionStateDto getSessionState(String sessionUuid) throws BrandingManagementException;

    /**
     * bucketIndex is boxed and may be null. Nothing in this interface limits its range.
     */
    void attachImageToSession(String sessionUuid, Integer bucketIndex, ApiConstants.BRANDING_RESIZE_TYPE resizeType, File file) throws BrandingManagementException;

    void closeSession(String sessionUuid) throws BrandingManagementException;
}

