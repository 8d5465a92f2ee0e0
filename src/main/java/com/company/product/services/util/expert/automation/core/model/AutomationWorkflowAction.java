/*
 * Common contract for persisted workflow actions: an identifiable item carrying an index.
 */
package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;

public interface AutomationWorkflowAction extends Identifiable {
    Integer getIndex();
}
