/*
 * Declares the update step from 9.3.0 to 9.4.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.3.0", to = "9.4.0", description = "Dummy." )
public class Update_930_to_940 extends AbstractUpdateStep {
}
