/*
 * Declares the update step from 6.1.1 to 6.2.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "6.1.1", to = "6.2.0", description = "Dummy." )
public class Update_611_to_620 extends AbstractUpdateStep {
}
