/*
 * Declares the update step from 9.2.0 to 9.2.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "9.2.0", to = "9.2.1", description = "Dummy." )
public class Update_920_to_921 extends AbstractUpdateStep {
}
