/*
 * Declares the update step from 9.4.2 to 10.0.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.4.2", to = "10.0.0", description = "Dummy." )
public class Update_942_to_1000 extends AbstractUpdateStep {
}
