/*
 * Declares the update step from 7.0.1 to 7.1.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.0.1", to = "7.1.0", description = "Dummy." )
public class Update_701_to_710 extends AbstractUpdateStep {
}
