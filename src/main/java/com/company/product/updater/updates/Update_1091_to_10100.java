/*
 * Declares the 10.9.1 to 10.10.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.9.1", to = "10.10.0", description = "Dummy.")
public class Update_1091_to_10100 extends AbstractUpdateStep {

}
