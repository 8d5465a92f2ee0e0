/*
 * Unchecked persistence exception that selectDataSource throws for a null or empty tenant
 * identifier; each constructor only forwards its arguments to PersistenceException.
 */
package com.company.product.services.multitenancy.database.exception;

import javax.persistence.PersistenceException;

public class InvalidTenantIdentifierException extends PersistenceException {

    public InvalidTenantIdentifierException() {
    }

    public InvalidTenantIdentifierException(String message) {
        super(message);
    }

    public InvalidTenantIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTenantIdentifierException(Throwable cause) {
        super(cause);
    }

}
