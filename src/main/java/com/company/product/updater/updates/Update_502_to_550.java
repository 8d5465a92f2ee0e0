/*
 * Declares the 5.0.2 to 5.5.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "5.0.2",
        to = "5.5.0",
        description = "Data update placeholder")
public class Update_502_to_550 extends AbstractUpdateStep {

}
