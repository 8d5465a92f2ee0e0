/*
 * Base result type for repository calls, with success, retry hint, error code and exception set
 * through chained setters. The subclasses add the query data.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Result of a repository call. A failed call names its error, or none when the cause is unknown.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryResponse {
    private boolean success;
    private boolean canRetry;
    private RepositoryConstants.ERROR error;
    private Exception exception;

    /**
     * Written by hand alongside Lombok's isCanRetry and returns the same flag.
     */
    public boolean canRetry() {
        return canRetry;
    }
}
