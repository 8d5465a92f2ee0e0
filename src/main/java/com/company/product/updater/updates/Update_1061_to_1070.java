/*
 * Declares the 10.6.1 to 10.7.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.6.1", to = "10.7.0", description = "Dummy.")
public class Update_1061_to_1070 extends AbstractUpdateStep {

}
