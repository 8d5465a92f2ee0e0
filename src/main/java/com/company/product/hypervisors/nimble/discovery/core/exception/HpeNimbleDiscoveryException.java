/*
 * Checked exception for discovery failures that carries an ExceptionType, so handlers can branch
 * on the kind of failure instead of the message. It can also hold a related discovery item,
 * attached after construction through a setter that returns the exception itself so it can be used
 * directly in a throw statement.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

public class HpeNimbleDiscoveryException extends Exception {
    public enum ExceptionType {
        VERSION_NOT_SUPPORTED,
        DUPLICATE_DISCOVERY_ITEM,
        DISCOVERY_NOT_FOUND,
        CANNOT_DELETE_DISCOVERY_ITEM,
        CANNOT_UPDATE_DISCOVERY_ITEM,
        CANNOT_GET_DATA_STORAGE,
        LOCKING_SERVICE_EXCEPTION,
        CANNOT_UPDATE_PROCESS_STATUS
    }
    
    private final ExceptionType exceptionType;
    
    /**
     * Not final and null unless setDiscoveryItem is called; for DUPLICATE_DISCOVERY_ITEM the
     * duplicate-entry provider reads it as the other, duplicated item.
     */
    private HpeNimbleDiscoveryItem discoveryItem;
    
    /**
     * With no text given, the message is the constant's name, e.g. "VERSION_NOT_SUPPORTED".
     */
    public HpeNimbleDiscoveryException(ExceptionType exceptionType) {
        super(exceptionType.name());
        this.exceptionType = exceptionType;
    }
    
    public HpeNimbleDiscoveryException(ExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }
    
    public HpeNimbleDiscoveryException(ExceptionType exceptionTypeParam, Throwable throwable, String message) {
        super(message, throwable);
        exceptionType = exceptionTypeParam;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
    
    public HpeNimbleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
    
    public HpeNimbleDiscoveryException setDiscoveryItem(HpeNimbleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
