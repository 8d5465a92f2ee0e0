/*
 * Declares discovery-item operations keyed by the String vid: three checks returning an
 * OperationCheckResponseDto, removal with a TRANSPORTER_REMOVE_ACTION, and refreshing one item or
 * all of them. Every call throws the checked HypervisorDiscoveryException.
 */
package com.company.product.api.services.hypervisor;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;

/**
 * Remote API of HypervisorDiscoveryFacade (discovery items of every hypervisor type); the facade
 * implements it.
 */
public interface HypervisorDiscovery {

    /**
     * What becomes of the transporters that a removed discovery item had deployed: kept, removed,
     * or removed and uninstalled.
     */
    enum TRANSPORTER_REMOVE_ACTION {
        KEEP,
        REMOVE,
        REMOVE_ALL
    }

    /**
     * The check calls only report. Nothing in this interface makes remove depend on a prior
     * canRemove or canRemoveDependentTransporters call, so callers must order them themselves.
     */
    OperationCheckResponseDto canRemove(String vid) throws HypervisorDiscoveryException;

    OperationCheckResponseDto canEdit(String vid) throws HypervisorDiscoveryException;

    OperationCheckResponseDto canRemoveDependentTransporters(String vid) throws HypervisorDiscoveryException;

    void remove(String vid, TRANSPORTER_REMOVE_ACTION transporterRemoveAction) throws HypervisorDiscoveryException;

    void refresh(String vid) throws HypervisorDiscoveryException;

    void refreshAll() throws HypervisorDiscoveryException;
}
