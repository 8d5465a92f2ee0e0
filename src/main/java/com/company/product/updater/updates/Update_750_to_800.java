/*
 * Declares the update step from 7.5.0 to 8.0.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.5.0", to = "8.0.0", description = "Dummy." )
public class Update_750_to_800 extends AbstractUpdateStep {
}
