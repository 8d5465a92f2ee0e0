/*
 * Declares the 10.6.0 to 10.6.1 step by annotation alone; the empty body defers to
 * AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.6.0", to = "10.6.1", description = "Dummy.")
public class Update_1060_to_1061 extends AbstractUpdateStep {

}
