/*
 * Declares the 10.10.0 to 10.10.1 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.10.0", to = "10.10.1", description = "Dummy.")
public class Update_10100_to_10101 extends AbstractUpdateStep {

}
