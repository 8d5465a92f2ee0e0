/*
 * Declares the 4.0.1 to 4.1.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "4.0.1",
        to = "4.1.0",
        description = "Data update placeholder")
public class Update_401_to_410 extends AbstractUpdateStep {

}
