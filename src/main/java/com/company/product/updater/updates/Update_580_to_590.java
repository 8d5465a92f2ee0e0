/*
 * Declares the update step from 5.8.0 to 5.9.0; its body is empty, so AbstractUpdateStep supplies
 * everything.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "5.8.0", to = "5.9.0", description = "Data update placeholder" )
public class Update_580_to_590 extends AbstractUpdateStep {
}
