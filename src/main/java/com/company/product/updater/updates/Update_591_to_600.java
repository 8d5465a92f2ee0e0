/*
 * Declares the update step from 5.9.1 to 6.0.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.9.1", to = "6.0.0", description = "Dummy.")
public class Update_591_to_600 extends AbstractUpdateStep {}
