/*
 * Declares the 10.1.3 to 10.2.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.1.3", to = "10.2.0", description = "Dummy.")
public class Update_1013_to_1020 extends AbstractUpdateStep {

}
