/*
 * Declares the update step from 8.1.0 to 8.1.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "8.1.0", to = "8.1.1", description = "Dummy." )
public class Update_810_to_811 extends AbstractUpdateStep {
}
