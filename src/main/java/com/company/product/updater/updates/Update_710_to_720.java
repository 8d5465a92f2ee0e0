/*
 * Declares the update step from 7.1.0 to 7.2.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.1.0", to = "7.2.0", description = "Dummy." )
public class Update_710_to_720 extends AbstractUpdateStep {
}
