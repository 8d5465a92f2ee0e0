/*
 * Declares the update step from 8.1.1 to 8.1.2; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "8.1.1", to = "8.1.2", description = "Dummy." )
public class Update_811_to_812 extends AbstractUpdateStep {
}
