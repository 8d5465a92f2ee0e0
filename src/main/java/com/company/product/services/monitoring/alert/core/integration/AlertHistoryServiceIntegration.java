/*
 * Contract for components that back alert history: a summary, dismissal by id, listing from a
 * request, and sending mail. SendAlertTemplateTriggeredMailOperation looks up every implementation
 * through the integration locator and calls sendMail on each one for every enabled tenant.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;

public interface AlertHistoryServiceIntegration {


  AlertHistorySummaryDto getAlertHistorySummary() throws AlertHistoryServiceIntegrationException;

  void dismissAlertHistory(String[] ids) throws AlertHistoryServiceIntegrationException;

  AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException;

  void sendMail() throws AlertHistoryServiceIntegrationException;

}
