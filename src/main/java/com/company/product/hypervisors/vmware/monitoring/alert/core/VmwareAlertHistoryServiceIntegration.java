/*
 * Lists triggered-alert history entries through the DAO with a filter built from the request,
 * marks entries dismissed, and starts the e-mail operation for triggered templates. Dismissing,
 * listing and mailing turn any failure into AlertHistoryServiceIntegrationException, so callers
 * see one exception type. The summary call reads nothing and returns a freshly constructed DTO.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertHistoryDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateTriggeredSendEmailOperation;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.filter.AlertHistoryFilter;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegrationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The history of the VMware alert templates that were triggered, kept in vmware_AlertHistories.
 */
@Service
public class VmwareAlertHistoryServiceIntegration implements AlertHistoryServiceIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private AlertHistoryDao alertHistoryDao;
    @Autowired
    private VmwareAlertTemplateTriggeredSendEmailOperation vmwareAlertTemplateTriggeredSendEmailOperation;

    @Override
    public AlertHistorySummaryDto getAlertHistorySummary() throws AlertHistoryServiceIntegrationException {
        return new AlertHistorySummaryDto();
    }

    /**
     * Dismissed entries stay in the table but are no longer listed.
     */
    @Override
    public void dismissAlertHistory(String[] ids) throws AlertHistoryServiceIntegrationException {
        try {
            // All ids are handled inside one write block. Ids that resolve to no entry are skipped
            // without error. A null array makes the loop throw NullPointerException, which the
            // catch wraps.
            gr.write(() -> {
                for (String vid : ids) {
                    AlertHistory alertHistory = InventoryUtils.get(gr, vid);
                    if (alertHistory != null) {
                        gr.save(alertHistory.setDismissed(true));
                    }
                }
            });
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    /**
     * The latest first unless the filter names a sort.
     */
    @Override
    public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException {
        try {
            // The request's criteria are turned into a filter over the AlertHistoryFilter fields.
            // A conversion error is wrapped like any other failure.
            Filter filter = FilterUtils.convertCriteria(AlertHistoryFilter.class, request.getFilter());
            if (filter.getSorts().isEmpty()) {
                // A sort is added only when the request asked for none, so a caller's own sort
                // always wins.
                filter.withSort(AlertHistoryFilter.TRIGGERED.getField(), false);
            }
            ListResult result = alertHistoryDao.getAlertHistoriesByCriteria(filter);
            // The response carries the list and the total count exactly as the DAO reports them.
            return new AlertHistoriesResponse(result.getList(), result.getTotalCount());
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    @Override
    public void sendMail() throws AlertHistoryServiceIntegrationException {
        try {
            // run takes no arguments, so what is mailed and to whom is decided inside the
            // operation.
            vmwareAlertTemplateTriggeredSendEmailOperation.run();
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }
}
