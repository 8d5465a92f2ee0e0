/*
 * Declares the 10.1.2 to 10.1.3 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.1.2", to = "10.1.3", description = "Dummy.")
public class Update_1012_to_1013 extends AbstractUpdateStep {

}
