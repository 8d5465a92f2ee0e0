/*
 * Declares the 10.1.0 to 10.1.1 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.1.0", to = "10.1.1", description = "Dummy.")
public class Update_1010_to_1011 extends AbstractUpdateStep {

}
