/*
 * Declares the update step from 7.4.0 to 7.4.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.4.0", to = "7.4.1", description = "Dummy." )
public class Update_740_to_741 extends AbstractUpdateStep {
}
