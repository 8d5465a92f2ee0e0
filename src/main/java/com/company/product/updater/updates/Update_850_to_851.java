/*
 * Declares the update step from 8.5.0 to 8.5.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "8.5.0", to = "8.5.1", description = "Dummy." )
public class Update_850_to_851 extends AbstractUpdateStep {
}
