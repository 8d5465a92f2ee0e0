/*
 * Declares one call, logJs, that takes a message text and a LOGGING_SEVERITY value and can throw
 * LoggingManagementException.
 */
package com.company.product.api.services.util.logging;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.annotations.N;

/**
 * Remote API of LoggingFacade; the facade implements it.
 */
public interface LoggingManagement {

    void logJs(String message, @N ApiConstants.LOGGING_SEVERITY severity) throws LoggingManagementException;
}
