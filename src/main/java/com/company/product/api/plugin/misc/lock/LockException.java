/*
 * Wraps the cause of a failed lock attempt as a GenericException.
 */
package com.company.product.api.plugin.misc.lock;

import com.company.product.api.plugin.misc.GenericException;

public class LockException extends GenericException {

    public LockException(Throwable cause) {
        super(cause);
    }
}
