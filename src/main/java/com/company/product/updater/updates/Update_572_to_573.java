/*
 * Declares the update step from 5.7.2 to 5.7.3; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.7.2", to = "5.7.3", description = "Dummy.")
public class Update_572_to_573 extends AbstractUpdateStep {}
