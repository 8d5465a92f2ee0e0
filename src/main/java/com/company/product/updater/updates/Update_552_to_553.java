/*
 * Declares the 5.5.2 to 5.5.3 step through its annotation alone; the empty body inherits
 * everything from AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
        from = "5.5.2",
        to = "5.5.3",
        description = "Data update placeholder")
public class Update_552_to_553 extends AbstractUpdateStep {

}
