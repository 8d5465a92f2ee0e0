/*
 * Base of every item restore call, holding only the stop flag they share.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A call on an item restore session. Setting stop asks a running call to end early.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class Request {
    /**
     * Volatile, so a stop set on one thread is seen by the thread running the call.
     */
    private volatile boolean stop;
}
