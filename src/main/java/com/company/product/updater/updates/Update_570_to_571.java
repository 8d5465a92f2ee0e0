/*
 * Declares the update step from 5.7.0 to 5.7.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.7.0", to = "5.7.1", description = "Dummy.")
public class Update_570_to_571 extends AbstractUpdateStep {}
