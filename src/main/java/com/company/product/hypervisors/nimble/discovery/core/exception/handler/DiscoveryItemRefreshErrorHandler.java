/*
 * Handles a failed refresh of a discovery item: it logs the error, reports it, then marks the item
 * inaccessible. An ErrorEventProvider is chosen from the exception, and the request's preferred
 * error target decides whether that provider builds an alarm sent through the alerter or an alert
 * attached to the item's state. Discovery exception types, API error types and connection failures
 * map to their own providers, and anything unmatched falls back to the internal error provider.
 * The item is reattached before its state is changed.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryItemRefreshErrorHandler {
    
    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;

    private final ManageStateOperation manageStateOperation;

    private final CrudDiscoveryItemOperation crudOperation;

    private final IncorrectCredentialEventProvider incorrectCredentialEventProvider;

    private final ServerCannotConnectEventProvider cannotConnectEventProvider;

    private final DuplicateEntryEventProvider duplicateEntryEventProvider;

    private final InternalErrorEventProvider internalErrorEventProvider;

    private final InsufficientPermissionEventProvider insufficientPermissionEventProvider;
    
    private final SystemNotSupportedErrorProvider systemNotSupportedErrorProvider;

    private final GenericResolver gr;

    public DiscoveryItemRefreshErrorHandler(@Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
                                            ManageStateOperation manageStateOperation,
                                            CrudDiscoveryItemOperation crudOperation,
                                            IncorrectCredentialEventProvider incorrectCredentialEventProvider,
                                            ServerCannotConnectEventProvider cannotConnectEventProvider,
                                            DuplicateEntryEventProvider duplicateEntryEventProvider,
                                            InternalErrorEventProvider internalErrorEventProvider,
                                            InsufficientPermissionEventProvider insufficientPermissionEventProvider,
                                            SystemNotSupportedErrorProvider systemNotSupportedErrorProvider,
                                            GenericResolver gr) {
        this.alerter = alerter;
        this.manageStateOperation = manageStateOperation;
        this.crudOperation = crudOperation;
        this.incorrectCredentialEventProvider = incorrectCredentialEventProvider;
        this.cannotConnectEventProvider = cannotConnectEventProvider;
        this.duplicateEntryEventProvider = duplicateEntryEventProvider;
        this.internalErrorEventProvider = internalErrorEventProvider;
        this.insufficientPermissionEventProvider = insufficientPermissionEventProvider;
        this.systemNotSupportedErrorProvider = systemNotSupportedErrorProvider;
        this.gr = gr;
    }

    /**
     * Expects the request to carry an HpeNimbleDiscoveryItem; any other item type fails the cast
     * with ClassCastException.
     */
    public void handle(Throwable exception, RefreshRequest request) {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();

        alerter.error(exception);
        notifyEvent(exception, request);
        // The state change uses the instance gr.reattach returns, not the one taken from the
        // request.
        discoveryItem = gr.reattach(discoveryItem);
        // Runs after the event is reported, so the item ends INACCESSIBLE whichever provider or
        // target was chosen, provided notifyEvent returned normally.
        crudOperation.changeDiscoveryItemState(discoveryItem, Stateful.STATE.INACCESSIBLE);
    }

    private void notifyEvent(Throwable exception, RefreshRequest request) {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();

        ErrorEventProvider errorEventProvider = getErrorEventProvider(exception);

        // Alarm targets go to the discovery event source; otherwise the alert is attached to the
        // item itself.
        if (request.getPreferredErrorTarget().isAlarm()) {
            AbstractEvent alarm = errorEventProvider.createAlarm(discoveryItem, exception);
            alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
        } else {
            Alert alert = errorEventProvider.createAlert(discoveryItem, exception);

            try {
                manageStateOperation.attachAlert(discoveryItem, alert);
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Each branch tests one exception class; e.g. an HpeNimbleDiscoveryException of type
     * DISCOVERY_NOT_FOUND matches neither inner check, drops to internalErrorEventProvider, and is
     * never tested as a connection exception.
     */
    private ErrorEventProvider getErrorEventProvider(Throwable exception) {
        if (exception instanceof HpeNimbleDiscoveryException) {
            HpeNimbleDiscoveryException discoveryException = (HpeNimbleDiscoveryException) exception;
            if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM) {
                return duplicateEntryEventProvider;
            }
            
            if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED) {
                return systemNotSupportedErrorProvider;
            }
        } else if (exception instanceof HpeNimbleApiException) {
            HpeNimbleApiException apiException = (HpeNimbleApiException) exception;
            
            if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHENTICATED) {
                return incorrectCredentialEventProvider;
            } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHORIZED) {
                return insufficientPermissionEventProvider;
            } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE) {
                return cannotConnectEventProvider;
            }
        } else if (isServerDisconnectException(exception)) {
            return cannotConnectEventProvider;
        }

        return internalErrorEventProvider;
    }

    /**
     * Not private, so code in the same package, subclasses included, can change what counts as a
     * disconnect.
     */
    boolean isServerDisconnectException(Throwable exception) {
        return Utils.isConnectionException(exception);
    }

}
