/*
 * Lets remote callers, mainly the JavaScript UI, write log messages through the alerter qualified
 * "AlerterJs", choosing the alerter method from the severity they send.
 */
package com.company.product.services.util.logging.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.util.logging.LoggingManagement;
import com.company.product.api.services.util.logging.LoggingManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Provides support for remote logging. This is mostly for JavaScript UI logging.
 */
@Service
@RemotingApiAction(value = LoggingManagement.class)
public class LoggingFacade implements LoggingManagement {

    /**
     * Sink for every message received by logJs; no other alerter is used in this class.
     */
    @Autowired
    @Qualifier("AlerterJs")
    private Alerter alerter;

    /**
     * Exposed as a remote method that the master tenant may also call, and only callers holding
     * the UI logging permission can reach it.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USE_UI_LOGGING")
    public void logJs(String message, @N ApiConstants.LOGGING_SEVERITY severity) throws LoggingManagementException {
        // DEBUG, WARNING and ERROR map to their own alerter methods; any other severity constant
        // is written at info level.
        switch (severity) {
            case DEBUG:
                this.alerter.debug(message);
                break;
            case WARNING:
                this.alerter.warn(message);
                break;
            case ERROR:
                this.alerter.error(message);
                break;
            default:
                this.alerter.info(message);
                break;
        }
    }
}
