/*
 * Declares the update step from 7.0.0 to 7.0.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.0.0", to = "7.0.1", description = "Dummy." )
public class Update_700_to_701 extends AbstractUpdateStep {
}
