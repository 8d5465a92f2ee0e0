/*
 * Single-method callback that is handed an AbstractEvent; as a functional interface it can be
 * supplied as a lambda.
 */
package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.event.core.model.AbstractEvent;

@FunctionalInterface
public interface HandleScheduleConflictCallback {

    void handle(AbstractEvent abstractEvent);

}
