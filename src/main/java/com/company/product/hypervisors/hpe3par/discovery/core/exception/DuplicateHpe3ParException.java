/*
 * A checked exception that carries an already stored discovery item, so the catcher can report or
 * reuse that item.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

public class DuplicateHpe3ParException extends Exception {


    private Hpe3ParDiscoveryItem existingDi;

    /**
     * No message or cause is passed on, so getMessage returns null.
     */
    public DuplicateHpe3ParException(Hpe3ParDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public Hpe3ParDiscoveryItem getExistingDi() {
        return existingDi;
    }


}
