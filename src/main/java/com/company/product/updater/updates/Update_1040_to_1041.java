/*
 * Declares the 10.4.0 to 10.4.1 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.4.0", to = "10.4.1", description = "Dummy.")
public class Update_1040_to_1041 extends AbstractUpdateStep {

}
