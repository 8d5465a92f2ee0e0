/*
 * Has the same shape as the power-on result: a success flag and the exception. Chained Lombok
 * setters return this.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of the call; on failure the exception says why.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertVmFromSnapshotResponse {

    private boolean success;
    private Exception exception;
}
