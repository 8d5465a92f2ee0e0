/*
 * Declares the 10.1.1 to 10.1.2 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.1.1", to = "10.1.2", description = "Dummy.")
public class Update_1011_to_1012 extends AbstractUpdateStep {

}
