/*
 * Declares the update step from 9.1.1 to 9.2.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.1.1", to = "9.2.0", description = "Dummy." )
public class Update_911_to_920 extends AbstractUpdateStep {
}
