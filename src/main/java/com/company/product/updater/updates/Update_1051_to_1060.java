/*
 * Declares the 10.5.1 to 10.6.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.5.1", to = "10.6.0", description = "Dummy.")
public class Update_1051_to_1060 extends AbstractUpdateStep {

}
