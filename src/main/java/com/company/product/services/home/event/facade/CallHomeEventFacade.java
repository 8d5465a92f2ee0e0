/*
 * Exposes call-home event bundle retrieval and completion as remoting API methods, each requiring
 * PERMISSION_CALL_HOME_EVENT_USE and delegating to CallHomeEventService. getEncodedEventBundle
 * copies the service's first bundle into a DTO carrying contents, key and uuid, and
 * markEventBundleCompleted passes a uuid straight to the service.
 */
package com.company.product.services.home.event.facade;

import com.company.product.api.services.home.event.CallHomeEventManagement;
import com.company.product.api.services.home.event.CallHomeEventManagementException;
import com.company.product.api.services.home.event.dto.EncodedEventBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.home.event.core.CallHomeEventService;
import com.company.product.services.home.event.core.call.GetFirstEncodedEventBundleResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(CallHomeEventManagement.class)
public class CallHomeEventFacade implements CallHomeEventManagement {

    @Autowired
    private CallHomeEventService callHomeEventService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_CALL_HOME_EVENT_USE" })
    public EncodedEventBundleDto getEncodedEventBundle() throws CallHomeEventManagementException {
        try {
            GetFirstEncodedEventBundleResponse response = callHomeEventService.getFirstEncodedEventBundle();
            // A null response from the service reaches the caller as null rather than as an empty
            // DTO; the setters are chained, so each one returns the DTO.
            return response == null ? null : new EncodedEventBundleDto()
                    .setBundleFileContents(response.getBundleFileContents())
                    .setKey(response.getKey())
                    .setUuid(response.getUuid());

        } catch (Throwable t) {
            // Catching Throwable wraps every failure, including runtime exceptions and errors, as
            // the cause of the checked management exception, so callers deal with one exception
            // type.
            throw new CallHomeEventManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_CALL_HOME_EVENT_USE" })
    public void markEventBundleCompleted(String uuid) throws CallHomeEventManagementException {
        try {
            // No validation happens here; any exception the service throws for the uuid is wrapped
            // below.
            callHomeEventService.markEventBundleCompleted(uuid);
        } catch (Throwable t) {
            throw new CallHomeEventManagementException(t);
        }
    }

}
