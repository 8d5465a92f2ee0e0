/*
 * Declares the update step from 9.4.0 to 9.4.2; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.4.0", to = "9.4.2", description = "Dummy." )
public class Update_940_to_942 extends AbstractUpdateStep {
}
