/*
 * Declares the 3.2.0 to 3.5.0 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "3.2.0",
        to = "3.5.0",
        description = "Data update placeholder")
public class Update_320_to_350 extends AbstractUpdateStep {

}
