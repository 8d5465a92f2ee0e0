/*
 * Declares the update step from 7.6.0 to 7.7.0; its body is empty, so AbstractUpdateStep supplies
 * everything.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition( from = "7.6.0", to = "7.7.0", description = "User data migration" )
public class Update_760_to_770 extends AbstractUpdateStep {
}
