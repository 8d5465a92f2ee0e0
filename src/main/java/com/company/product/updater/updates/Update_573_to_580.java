/*
 * Declares the update step from 5.7.3 to 5.8.0; it adds no code beyond AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "5.7.3", to = "5.8.0", description = "Dummy.")
public class Update_573_to_580 extends AbstractUpdateStep {}
