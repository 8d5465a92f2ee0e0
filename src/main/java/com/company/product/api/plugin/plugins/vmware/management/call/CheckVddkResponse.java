/*
 * Same shape as the SSH check result: supported, success and exception, all unset by default.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of the VDDK check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckVddkResponse {

    private boolean supported;
    private boolean success;
    private Exception exception;
}
