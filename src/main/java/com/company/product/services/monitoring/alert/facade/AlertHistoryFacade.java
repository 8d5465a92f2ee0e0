/*
 * Remote-callable entry point for alert history. Each public method takes API-level arguments and
 * converts the API hypervisor type into the internal CommonConstants.HvType through
 * DtoHelperService. It then delegates to AlertHistoryService. Listing copies the filter and the
 * two search flags from the request DTO into an internal request, then wraps the returned items
 * and total in a ListResponse. Every method catches any Exception, unchecked ones included, and
 * rethrows it wrapped in AlertHistoryManagementException, so callers see a single exception type.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.AlertHistoryManagement;
import com.company.product.api.services.monitoring.alert.AlertHistoryManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.alert.core.AlertHistoryService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.ui.api.filter.ListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AlertHistoryManagement.class)
public class AlertHistoryFacade implements AlertHistoryManagement {

    @Autowired
    private AlertHistoryService alertHistoryService;

    @Override
    @RemotingApiMethod
    public ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto) throws AlertHistoryManagementException {
        try {
            // A null requestDto fails here with NullPointerException, which the catch below turns
            // into AlertHistoryManagementException.
            final AlertHistoriesRequest request = new AlertHistoriesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            final AlertHistoriesResponse response = alertHistoryService.listAlertHistories(request);
            // Items and total are passed through unchanged; this layer does no paging or filtering
            // of its own.
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new AlertHistoryManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    public AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException {
        try {
            return alertHistoryService.getAlertHistorySummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertHistoryManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    public void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType) throws AlertHistoryManagementException {
        try {
            // The vids array goes to the service as is, with no null or length check at this
            // level.
            alertHistoryService.dismissAlertHistory(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertHistoryManagementException(e);
        }
    }
}
