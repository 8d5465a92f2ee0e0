/*
 * Spring service that answers error-info requests for tape libraries by choosing one of two
 * handlers inherited from AbstractTapeExceptionProcessingService, based only on the throwable's
 * type.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;

import org.springframework.stereotype.Service;

/**
 * Maps library failures to an alarm, an alert text and a reason text through the common handlers:
 * plugin TapeExceptions by reason code, other throwables by type.
 */
@Service
public class TapeLibraryExceptionProcessingService extends AbstractTapeExceptionProcessingService {

    @Override
    public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {
        // instanceof is false for a null throwable, so a request without one falls to
        // handleCommonException.
        if (request.getThrowable() instanceof TapeException) {
            return handleCommonPluginException(request);
        }
        return handleCommonException(request);
    }
}
