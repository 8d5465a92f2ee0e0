/*
 * Spring service that lists the AlertObject entries for one alert template. It always adds
 * isTemplate false to the alertId match and wraps any Throwable from the lookup in
 * VmwareAlertTemplateServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringAlertObjectService {

    @Autowired
    private GenericResolver gr;

    public List<AlertObject> getListBy(Long alertTemplateId) throws VmwareAlertTemplateServiceException {
        try {
            // Entries flagged isTemplate true are excluded, and a null alertTemplateId is passed
            // through as is.
            return gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertTemplateId, "isTemplate", false);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

}
