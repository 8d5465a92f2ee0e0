/*
 * Declares the 10.10.1 to 10.11.0 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.10.1", to = "10.11.0", description = "Dummy.")
public class Update_10101_to_10110 extends AbstractUpdateStep {

}
