/*
 * Declares what can be read from a standalone installation: liveness, product name, timezone data,
 * formats, OS and database checks, license and usage information, and images by path. Only the
 * license, usage and image methods declare MspManagementException. The other methods declare no
 * checked exception.
 */
package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;

/**
 * Remote API of STPreLoadFacade; the facade implements it.
 */
public interface STPreLoadManagement {

    void ping();

    String getFullProductName();

    String getRawTimezoneList();

    String getDefaultTimezone();

    SystemFormatsInfoDto getSystemFormatsInfo();

    boolean isSupportCurrentOS();

    boolean isUseExternalDatabase();

    SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException;

    /**
     * Takes a tid String and, unlike getUsageInfo, declares no checked exception.
     */
    ResourceUsageSummaryInfo getResourceUsageSummary(String tid);

    RemoteTenantUsageDto getUsageInfo() throws MspManagementException;

    /**
     * Returns the raw bytes of the image found at the given path string.
     */
    byte[] getImageByPath(String path) throws MspManagementException;
}
