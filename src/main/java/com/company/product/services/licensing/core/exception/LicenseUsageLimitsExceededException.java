package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.util.List;

/**
 * Thrown when usage limits are exceeded; carries the information about the affected protected items.
 */
public class LicenseUsageLimitsExceededException extends GenericServiceException {
    private List<ProtectedUsageLimitInfo> protectedItemInfos;

    /**
     * Keeps a reference to the given list, which may be null, and passes no message on.
     */
    public LicenseUsageLimitsExceededException(final List<ProtectedUsageLimitInfo> protectedItemInfos) {
        this.protectedItemInfos = protectedItemInfos;
    }

    public List<ProtectedUsageLimitInfo> getProtectedItemInfos() {
        return protectedItemInfos;
    }
}
