/*
 * Declares the 10.4.1 to 10.5.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.4.1", to = "10.5.0", description = "Dummy.")
public class Update_1041_to_1050 extends AbstractUpdateStep {

}
