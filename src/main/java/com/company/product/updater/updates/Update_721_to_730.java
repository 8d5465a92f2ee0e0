/*
 * Declares the update step from 7.2.1 to 7.3.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.2.1", to = "7.3.0", description = "Dummy." )
public class Update_721_to_730 extends AbstractUpdateStep {
}
