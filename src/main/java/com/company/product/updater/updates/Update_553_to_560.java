/*
 * Declares the 5.5.3 to 5.6.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "5.5.3",
        to = "5.6.0",
        description = "Data update placeholder")
public class Update_553_to_560 extends AbstractUpdateStep {

}
