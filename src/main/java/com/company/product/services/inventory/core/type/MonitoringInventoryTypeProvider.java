/*
 * Registers the types of alert templates, alert histories and monitoring report objects with the
 * inventory registry. The registration happens when the class is initialised, and the types come
 * from the base provider's name-keyed factory.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;

import org.springframework.stereotype.Component;

import static com.company.product.constants.ResourceConstants.TYPE;

/**
 * Types of the alert templates, alert histories and monitoring reports.
 */
@Component
public class MonitoringInventoryTypeProvider extends AbstractInventoryTypeProvider {

    static {
        // Only this instance is added to the registry; any other instance built with the public
        // constructor is not.
        InventoryTypeService.addProvider(new MonitoringInventoryTypeProvider());
    }

    public MonitoringInventoryTypeProvider() {
        // The type-class map is empty, so none of these names count in InventoryTypeService checks
        // such as isVm or isStorage.
        super(CollectionUtils.arl(
                info(TYPE.ALERT_TEMPLATE, AlertTemplate.class),
                info(TYPE.ALERT_HISTORY, AlertHistory.class),
                info(TYPE.MONITORING_REPORT, MonitoringReport.class),
                info(TYPE.MONITORING_REPORT_GROUP, null),
                info(TYPE.MONITORING_REPORT_OBJECT, MonitoringReportObject.class),
                info(TYPE.MONITORING_REPORT_CONTAINER, MonitoringReportContainer.class)
        ), Collections.emptyMap());
    }
}
