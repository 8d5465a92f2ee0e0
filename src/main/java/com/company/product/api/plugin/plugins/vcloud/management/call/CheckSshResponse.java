/*
 * Response bean with two primitive flags that default to false and an exception that stays null
 * unless set.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of the SSH check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckSshResponse {

    private boolean supported;
    private boolean success;
    private Exception exception;
}
