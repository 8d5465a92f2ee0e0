/*
 * Spring service that looks up AlertContainer entities for an alert template through the injected
 * GenericResolver, matching on the alertId and isMonitored attributes.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringAlertContainerService {

    @Autowired
    private GenericResolver gr;

    public List<AlertContainer> getListBy(Long alertTemplateId, boolean isMonitored) {
        // There is no try/catch here, so anything this call throws reaches the caller unwrapped.
        return gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertTemplateId, "isMonitored", isMonitored);
    }

}
