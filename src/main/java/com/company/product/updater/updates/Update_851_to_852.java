/*
 * Declares the update step from 8.5.1 to 8.5.2; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "8.5.1", to = "8.5.2", description = "Dummy." )
public class Update_851_to_852 extends AbstractUpdateStep {
}
