/*
 * Declares the update step from 9.0.1 to 9.1.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.0.1", to = "9.1.0", description = "Dummy." )
public class Update_901_to_910 extends AbstractUpdateStep {
}
