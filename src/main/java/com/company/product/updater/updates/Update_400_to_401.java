/*
 * Declares the 4.0.0 to 4.0.1 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "4.0.0",
        to = "4.0.1",
        description = "Data update placeholder")
public class Update_400_to_401 extends AbstractUpdateStep {

}
