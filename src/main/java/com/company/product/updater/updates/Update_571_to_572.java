/*
 * Declares the update step from 5.7.1 to 5.7.2; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.7.1", to = "5.7.2", description = "Dummy.")
public class Update_571_to_572 extends AbstractUpdateStep {}
