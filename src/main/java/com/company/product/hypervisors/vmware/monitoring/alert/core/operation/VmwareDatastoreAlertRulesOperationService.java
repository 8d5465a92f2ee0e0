/*
 * Evaluates a datastore alert template's rules against one collected data mapping and reports
 * whether all of them match. process reads each rule's raw value from the mapping by counter name,
 * converts it according to the counter type and asks the base class's isMatched about it, then
 * ANDs the results. Free space and provisioned rate are scaled against the datastore capacity
 * found in the same mapping. State is compared as an accessible or inaccessible unit.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.AbstractAlertRulesOperationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class VmwareDatastoreAlertRulesOperationService
    extends AbstractAlertRulesOperationService {

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest request)
        throws AlertTemplateServiceException {

        try {
            List<Boolean> results = new ArrayList<>();
            Boolean isPassed = null;

            // The cast requires callers to pass the VMware request type, as
            // VmwareAlertTemplateProcessRuleOperation does.
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;
            for (AlertRule rule : vRequest.getRules()) {
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;
                // State is a boolean string, so only the other counters are parsed as numbers
                // here. A missing or non-numeric value throws, and the exception is wrapped below.
                if (!VmwareMntConstants.METRIC.DS_STATE.equals(rule.getCounterType())) {
                    dValue = Double.parseDouble(sValue);
                }

                switch (rule.getCounterType()) {
                    case DS_FREE_SPACE:
                        results.add(processDatastoreFreeSpaceValue(rule, vRequest.getDataMapping(), dValue));
                        break;
                    case DS_PROVISIONED_RATE:
                        results.add(processDatastoreProvisionedRateValue(rule, vRequest.getDataMapping(), dValue));
                        break;
                    case DS_STATE:
                        results.add(processDatastoreStateValue(rule, sValue));
                        break;
                    default:
                        throw new FeatureNotSupportedException("Feature not supported");
                }
            }

            // Logical AND over all results. isPassed stays null when the template has no rules, so
            // an empty rule list never triggers.
            for (Boolean result : results) {
                isPassed = (isPassed == null) ? result : isPassed && result;
            }

            if (isPassed != null && isPassed) {
                logAlertObjectPassedRules(vRequest);
            }

            return new VmwareAlertRulesOperationResponse()
                .setIsPassed(isPassed);
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * For a percent rule, free space becomes a percentage of capacity rounded to two decimals; for
     * example, 1 of 3 gives 33.33. For any other unit, the raw value is simply divided by 1024.
     */
    private Boolean processDatastoreFreeSpaceValue(AlertRule rule, Map<String, String> dataMapping, Double dValue) {
        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())) {
            String sCapacity = dataMapping.get(VmwareMntConstants.METRIC.DS_CAPACITY.name());
            Double capacity = Double.parseDouble(sCapacity);
            dValue = Math.round(((dValue / capacity) * 100) * 100.0) / 100.0;
        } else {
            dValue = dValue / (1024.0);
        }

        return isMatched(rule, dValue);
    }

    /**
     * Both values are rescaled and rounded to two decimals before dividing, and the scale depends
     * on the capacity. For example, a raw capacity of 2*1024^4 is 2048 after dividing by 1024^3,
     * so it becomes 2.0; a raw value of 1024^3 becomes 1.0; and the resulting rate is 50.0.
     */
    private Boolean processDatastoreProvisionedRateValue(AlertRule rule, Map<String, String> dataMapping, Double dValue) {
        String sCapacity = dataMapping.get(VmwareMntConstants.METRIC.DS_CAPACITY.name());
        Double capacity = Double.parseDouble(sCapacity) / (1024 * 1024 * 1024);

        if (capacity > 1024) {
            capacity = Math.round((capacity * 100) / 1024) / 100.0;
            dValue = Math.round((dValue * 100) / (1024 * 1024 * 1024)) / 100.0;
        } else {
            capacity = Math.round(capacity * 100) / 100.0;
            dValue = Math.round((dValue * 100) / (1024 * 1024)) / 100.0;
        }

        dValue = Math.round(((dValue / capacity) * 100) * 100.0) / 100.0;

        return isMatched(rule, dValue);
    }

    /**
     * Any value other than a case-insensitive "true", including null, maps to INACCESSIBLE.
     * isMatched compares the unit's string form.
     */
    private Boolean processDatastoreStateValue(AlertRule rule, String sValue) {
        AlertRule.METRIC_UNIT dsState = Boolean.parseBoolean(sValue)
            ? AlertRule.METRIC_UNIT.ACCESSIBLE
            : AlertRule.METRIC_UNIT.INACCESSIBLE;

        return isMatched(rule, dsState.toString());
    }

}
