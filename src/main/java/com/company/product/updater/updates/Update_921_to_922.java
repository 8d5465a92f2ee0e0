/*
 * Declares the update step from 9.2.1 to 9.2.2; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.2.1", to = "9.2.2", description = "Dummy." )
public class Update_921_to_922 extends AbstractUpdateStep {
}
