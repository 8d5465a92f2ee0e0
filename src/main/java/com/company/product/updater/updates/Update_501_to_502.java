/*
 * Declares the 5.0.1 to 5.0.2 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "5.0.1",
        to = "5.0.2",
        description = "Data update placeholder")
public class Update_501_to_502 extends AbstractUpdateStep {

}
