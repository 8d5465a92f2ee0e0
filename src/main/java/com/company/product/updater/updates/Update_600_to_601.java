/*
 * Declares the update step from 6.0.0 to 6.0.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "6.0.0", to = "6.0.1", description = "Dummy." )
public class Update_600_to_601 extends AbstractUpdateStep {
}
