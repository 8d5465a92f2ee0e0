/*
 * Interface over alert history: a filtered list wrapped in ListResponse, a summary for one
 * hypervisor type, and dismissal of alerts by vid for that type. Every call declares
 * AlertHistoryManagementException.
 */
package com.company.product.api.services.monitoring.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of AlertHistoryFacade (the alerts raised by the alert templates); the facade implements it.
 */
public interface AlertHistoryManagement {

    ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto) throws AlertHistoryManagementException;

    AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException;

    void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType) throws AlertHistoryManagementException;
}
