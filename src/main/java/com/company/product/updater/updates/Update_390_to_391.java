/*
 * Declares the 3.9.0 to 3.9.1 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "3.9.0",
        to = "3.9.1",
        description = "Data update placeholder")
public class Update_390_to_391 extends AbstractUpdateStep {

}
