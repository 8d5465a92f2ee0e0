/*
 * Unchecked persistence exception that selectDataSource throws when a tenant was closed and not
 * re-enabled; as a PersistenceException it is a RuntimeException, so callers declare nothing.
 */
package com.company.product.services.multitenancy.database.exception;

import javax.persistence.PersistenceException;

public class DatabaseAccessNotPossibleForDisabledTenantException extends PersistenceException {

    public DatabaseAccessNotPossibleForDisabledTenantException() {
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(String message) {
        super(message);
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(Throwable cause) {
        super(cause);
    }

}
