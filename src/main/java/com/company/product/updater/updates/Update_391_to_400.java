/*
 * Declares the 3.9.1 to 4.0.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "3.9.1",
        to = "4.0.0",
        description = "Data update placeholder")
public class Update_391_to_400 extends AbstractUpdateStep {

}
