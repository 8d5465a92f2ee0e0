/*
 * Declares the 3.5.0 to 3.7.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "3.5.0",
        to = "3.7.0",
        description = "Data update placeholder")
public class Update_350_to_370 extends AbstractUpdateStep {

}
