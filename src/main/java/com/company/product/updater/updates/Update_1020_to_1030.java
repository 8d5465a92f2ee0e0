/*
 * Declares the 10.2.0 to 10.3.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.2.0", to = "10.3.0", description = "Dummy.")
public class Update_1020_to_1030 extends AbstractUpdateStep {

}
