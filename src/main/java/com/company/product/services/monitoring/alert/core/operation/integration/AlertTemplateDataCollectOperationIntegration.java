/*
 * Contract for a step that gathers collected-data records as AlertTemplateCollectedDataDto objects
 * and reports failure with AlertTemplateServiceException.
 */
package com.company.product.services.monitoring.alert.core.operation.integration;

import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateDataCollectOperationIntegration {
    List<AlertTemplateCollectedDataDto> collect() throws AlertTemplateServiceException;
}
