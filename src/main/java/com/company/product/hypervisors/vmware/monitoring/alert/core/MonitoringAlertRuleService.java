/*
 * Spring service that lists the AlertRule entries of a given AlertTemplate, optionally narrowed to
 * active rules, and wraps any failure in VmwareAlertTemplateServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringAlertRuleService {

    @Autowired
    private GenericResolver gr;

    /**
     * active is a boxed Boolean that the ternary unboxes, so a null value throws
     * NullPointerException, which the catch below wraps like any other failure.
     */
    public List<AlertRule> getListBy(AlertTemplate alertTemplate, Boolean active) throws VmwareAlertTemplateServiceException {
        try {
            // When active is false, all rules of the template are returned
            return active ? gr.getMultipleByAttribute(AlertRule.class, null, "alert", alertTemplate, "active", active)
                    : gr.getMultipleByAttribute(AlertRule.class, null, "alert", alertTemplate);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

}
