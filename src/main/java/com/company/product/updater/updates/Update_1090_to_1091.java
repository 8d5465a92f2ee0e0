/*
 * Declares the 10.9.0 to 10.9.1 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.9.0", to = "10.9.1", description = "Dummy.")
public class Update_1090_to_1091 extends AbstractUpdateStep {

}
