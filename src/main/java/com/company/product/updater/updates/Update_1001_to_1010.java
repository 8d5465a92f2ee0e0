/*
 * Declares the 10.0.1 to 10.1.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.0.1", to = "10.1.0", description = "Dummy.")
public class Update_1001_to_1010 extends AbstractUpdateStep {

}
