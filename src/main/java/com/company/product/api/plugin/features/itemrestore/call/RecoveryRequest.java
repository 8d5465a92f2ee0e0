/*
 * Adds a stop callback on top of the stop flag it inherits. No constructor is declared, so the
 * callback is null until it is set through its chained setter.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Recovers items to their original or another location. The stop callback is called when the
 * recovery is to be stopped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecoveryRequest extends Request {
    private StopCallback stopCallback;
}
