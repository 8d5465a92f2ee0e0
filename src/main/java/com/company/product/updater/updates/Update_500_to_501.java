/*
 * Declares the 5.0.0 to 5.0.1 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "5.0.0",
        to = "5.0.1",
        description = "Data update placeholder")
public class Update_500_to_501 extends AbstractUpdateStep {

}
