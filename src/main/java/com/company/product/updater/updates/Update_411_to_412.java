/*
 * Declares the 4.1.1 to 4.1.2 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "4.1.1",
        to = "4.1.2",
        description = "Data update placeholder")
public class Update_411_to_412 extends AbstractUpdateStep {

}
