/*
 * Contract for a step that takes a list of AlertTemplateCollectedDataDto records, the same type
 * the collect contract returns, and reports failure with AlertTemplateServiceException.
 */
package com.company.product.services.monitoring.alert.core.operation.integration;

import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateProcessRuleOperationIntegration {
    void process(List<AlertTemplateCollectedDataDto> collectedDataList) throws AlertTemplateServiceException;
}
