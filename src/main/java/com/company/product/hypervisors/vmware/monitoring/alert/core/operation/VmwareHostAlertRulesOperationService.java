/*
 * Evaluates a host alert template's rules against one collected data mapping and reports whether
 * all of them match. Each rule's raw value is read from the mapping by counter name and reduced to
 * one number. Per-datastore latency lists take their maximum, per-datastore rate lists take their
 * average, other counters are parsed directly, and state stays a string. Some counters are then
 * rescaled before the base class's isMatched checks them, and the results are ANDed.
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

import org.springframework.stereotype.Service;

@Service
public class VmwareHostAlertRulesOperationService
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
                // Host state is compared as text, so it skips numeric parsing and dValue stays
                // null for it.
                if (!VmwareMntConstants.METRIC.HOST_STATE.equals(rule.getCounterType())) {
                    if (VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_READ_LATENCY.equals(rule.getCounterType())
                        || VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_WRITE_LATENCY.equals(rule.getCounterType())) {
                        // The value holds one number per datastore, separated by commas. The
                        // maximum is taken starting from 0, so "3,7,5" gives 7 and an all-negative
                        // list gives 0.
                        String[] sValues = sValue.split(",");
                        dValue = 0d;
                        for(String sVal : sValues) {
                            Double tempValue = Double.parseDouble(sVal);
                            if (dValue < tempValue) {
                                dValue = tempValue;
                            }
                        }
                    } else if (VmwareMntConstants.METRIC.HOST_DATASTORE_READ_RATE.equals(rule.getCounterType())
                        || VmwareMntConstants.METRIC.HOST_DATASTORE_WRITE_RATE.equals(rule.getCounterType())) {
                        // Rates are averaged over the listed datastores; for example, "10,20,30"
                        // gives 20.
                        String[] sValues = sValue.split(",");
                        dValue = 0d;
                        for (String sVal : sValues) {
                            dValue += Double.parseDouble(sVal);
                        }
                        dValue = sValues.length > 0 ? (dValue / sValues.length) : 0d;
                    } else {
                        dValue = Double.parseDouble(sValue);
                    }
                }

                switch (rule.getCounterType()) {
                    case HOST_AVERAGE_CPU_USAGE:
                    case HOST_AVERAGE_MEMORY_USAGE:
                        // Usage values are divided by 100 before matching, so 4523 becomes 45.23.
                        dValue = dValue / 100.0;
                        results.add(isMatched(rule, dValue));
                        break;
                    case HOST_AVERAGE_CPU_READY:
                        // Only a percent rule converts CPU ready: the value is divided by 20000
                        // and then multiplied by 100, so 4000 becomes 20. Rules in other units
                        // compare the raw value.
                        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())) {
                            dValue = (dValue /(1000 * 20)) * 100;
                        }
                        results.add(isMatched(rule, dValue));
                        break;
                    case HOST_DATASTORE_MAXIMUM_READ_LATENCY:
                    case HOST_DATASTORE_MAXIMUM_WRITE_LATENCY:
                    case HOST_DATASTORE_READ_RATE:
                    case HOST_DATASTORE_WRITE_RATE:
                    case HOST_AVERAGE_MEMORY_BALLOON:
                    case HOST_AVERAGE_MEMORY_SWAP_USED:
                    case HOST_NETWORK_TRANSMIT_RATE:
                    case HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY:
                    // These counters compare the value prepared above without further change.
                    results.add(isMatched(rule, dValue));
                        break;
                    case HOST_STATE:
                        // State compares the raw string from the mapping.
                        results.add(isMatched(rule, sValue));
                        break;
                    default:
                        // A counter not listed here fails the whole evaluation, and the failure is
                        // wrapped as AlertTemplateServiceException below.
                        throw new FeatureNotSupportedException("Feature not supported");
                }
            }

            // Results are ANDed. isPassed stays null only when there are no rules, and the caller
            // treats null as not triggered.
            for (Boolean result : results) {
                isPassed = (isPassed == null) ? result : isPassed && result;
            }

            if (Boolean.TRUE.equals(isPassed)) {
                logAlertObjectPassedRules(vRequest);
            }

            return new VmwareAlertRulesOperationResponse()
                .setIsPassed(isPassed);
        } catch (Throwable t) {
            // Every failure, including an unparsable number in the mapping, is wrapped in
            // AlertTemplateServiceException.
            throw new AlertTemplateServiceException(t);
        }

    }

}
