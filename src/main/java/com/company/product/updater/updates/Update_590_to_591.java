/*
 * Declares the update step from 5.9.0 to 5.9.1; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.9.0", to = "5.9.1", description = "Dummy.")
public class Update_590_to_591 extends AbstractUpdateStep {}
