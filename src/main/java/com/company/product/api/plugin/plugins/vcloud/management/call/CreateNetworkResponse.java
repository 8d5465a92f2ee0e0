/*
 * success is a primitive, so a response whose setter was never called reports failure with a null
 * exception.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of the call; on failure the exception says why.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNetworkResponse {

    private boolean success;
    private Exception exception;
}
