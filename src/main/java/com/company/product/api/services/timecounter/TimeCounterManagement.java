/*
 * Declares one remote call, acceptTimeChange, which takes no input and throws
 * TimeCounterManagementException.
 */
package com.company.product.api.services.timecounter;

/**
 * Remote API of TimeCounterFacade; the facade implements it.
 */
public interface TimeCounterManagement {

    void acceptTimeChange() throws TimeCounterManagementException;
}
