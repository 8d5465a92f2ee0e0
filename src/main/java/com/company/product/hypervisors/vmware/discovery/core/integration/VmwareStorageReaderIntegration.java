/*
 * Adapts the VMware datastore service to the generic hypervisor storage reader. Each method
 * fetches datastores, either all of them or those of one discovery item, and exposes each element
 * as Storage. A DatastoreServiceException is not propagated: it raises a level-7 error alert and
 * the caller gets an empty list, so callers cannot tell a failed read from a discovery item with
 * no datastores.
 */
package com.company.product.hypervisors.vmware.discovery.core.integration;

import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.util.logging.Alerter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareStorageReaderIntegration implements HypervisorStorageReaderIntegration {

    private final DatastoreService datastoreService;
    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;

    @Override
    public List<Storage> getAllStorage() {
        try {
            return datastoreService.getAll().stream()
                    .map(obj -> (Storage) obj)
                    .collect(Collectors.toList());
        } catch (DatastoreServiceException e) {
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.all");
        }

        // Reached only after the catch has alerted. Collections.emptyList is immutable, so callers
        // must not add to the returned list.
        return Collections.emptyList();
    }

    @Override
    public List<Storage> getStorageByDi(DiscoveryItem discoveryItem) {
        try {

            return datastoreService.getByDi(discoveryItem).stream()
                    .map(obj -> (Storage) obj)
                    .collect(Collectors.toList());

        } catch (DatastoreServiceException exception) {
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.for.di", discoveryItem);
        }

        return Collections.emptyList();
    }

    /**
     * Constructor injection; the qualifier picks the discovery alerter bean, the same one the
     * field annotation names.
     */
    public VmwareStorageReaderIntegration(DatastoreService datastoreService,
                                          @Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter) {
        this.datastoreService = datastoreService;
        this.alerter = alerter;
    }
}
