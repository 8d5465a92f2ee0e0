/*
 * Contract for components that store and evaluate alert templates: save, read, change state,
 * delete and list, plus the hooks that the monitoring loop drives. Callers in this package look up
 * every implementation through IntegrationLocatorService and call each in turn, so one event can
 * reach several implementations.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateServiceIntegration {

  void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException;

  AlertTemplateDto getAlertTemplate(String id) throws AlertTemplateServiceIntegrationException;

  AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException;

  void updateAlertTemplateState(String id, Boolean state) throws AlertTemplateServiceIntegrationException;

  void deleteAlertTemplate(String[] ids) throws AlertTemplateServiceIntegrationException;

  AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceIntegrationException;

  /**
   * AlertTemplateEventHandlingService calls this on each implementation from a task it queues
   * after a tenant is enabled.
   */
  void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException;

  /**
   * AlertTemplateOperationManageService passes the batch from each periodic collection here, and
   * only when the batch is not empty; every implementation receives the same list.
   */
  void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> collectedDataDtos) throws AlertTemplateServiceIntegrationException;

  List<Long> getAlertTemplateHostIds(Long itemId) throws AlertTemplateServiceIntegrationException;

  List<Long> getAlertTemplateObjectSourceIds(Long itemId) throws AlertTemplateServiceIntegrationException;

  List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException;

  Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException;

  boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException;

  List<String> getLicensedItemVids() throws AlertTemplateServiceIntegrationException;

}
