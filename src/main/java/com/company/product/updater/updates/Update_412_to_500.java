package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

/**
 * Step 4.1.2 to 5.0.0; adds nothing beyond the base class.
 */
@UpdateStepDefinition(
        from = "4.1.2",
        to = "5.0.0",
        description = "Data update placeholder")
public class Update_412_to_500 extends AbstractUpdateStep {

}
