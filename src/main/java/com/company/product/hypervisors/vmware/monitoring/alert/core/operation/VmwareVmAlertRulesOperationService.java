/*
 * Checks one virtual machine's collected values against every rule of a template and reports
 * whether all of them hold. For each rule, the value is looked up in the request's data mapping by
 * the metric's enum name and turned into the number or state the rule compares. It is then handed
 * to the inherited isMatched, and the results are ANDed together. Any failure, from the cast of
 * the request to a missing or unparsable value, comes out as an AlertTemplateServiceException.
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

import org.springframework.stereotype.Service;

/**
 * Evaluates virtual machine rules; a template passes only when every rule matches.
 */
@Service
public class VmwareVmAlertRulesOperationService extends AbstractAlertRulesOperationService {

    /**
     * The length of a real-time sample in ms, which the CPU ready time is a share of.
     */
    private static final double SAMPLE_MS = 20000;

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;
            // Stays null until the first rule is checked, so an empty rule list answers null
            // rather than true and logs nothing.
            Boolean isPassed = null;
            for (AlertRule rule : vRequest.getRules()) {
                // Keys are the metric enum names the collectors write. A missing key gives null,
                // which parseDouble rejects with an exception.
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                boolean matched;
                switch (rule.getCounterType()) {
                    case VM_AVERAGE_CPU_USAGE:
                    case VM_AVERAGE_MEMORY_USAGE:
                        // Usage comes in hundredths of a percent: 4567 is 45.67 %.
                        matched = isMatched(rule, Double.parseDouble(sValue) / 100.0);
                        break;
                    case VM_AVERAGE_CPU_READY:
                        double ready = Double.parseDouble(sValue);
                        // For a percentage rule, the ms of ready time become a share of the
                        // sample: 1000 ms gives 1000 / 20000 * 100 = 5 %. Any other rule compares
                        // the raw ms.
                        matched = isMatched(rule, AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit()) ? ready / SAMPLE_MS * 100 : ready);
                        break;
                    case VM_GUEST_DISK_FREE_SPACE:
                        // "free:capacity" in KB; a percentage rule compares the free share.
                        String[] parts = sValue.split(":");
                        double free = Double.parseDouble(parts[0]);
                        // Rounded to two decimals: 2500 KB free of 10000 KB gives 2500 / 10000 *
                        // 10000 = 2500, which is rounded and divided by 100 to give 25.0 %. A rule
                        // in any other unit compares the free KB itself.
                        matched = isMatched(rule, AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())
                                ? Math.round(free / Double.parseDouble(parts[1]) * 10000) / 100.0 : free);
                        break;
                    case VM_STATE:
                        // State rules compare the raw text through the string overload of
                        // isMatched.
                        matched = isMatched(rule, sValue);
                        break;
                    case VM_AVERAGE_MEMORY_BALLOON:
                    case VM_AVERAGE_MEMORY_SWAPPED:
                    case VM_LATEST_SNAPSHOT_AGE:
                    case VM_LATEST_SNAPSHOT_SIZE:
                    case VM_NUMBER_OF_SNAPSHOT:
                    case VM_DATASTORE_READ_RATE:
                    case VM_DATASTORE_WRITE_RATE:
                    case VM_NETWORK_TRANSMIT_RATE:
                        matched = isMatched(rule, Double.parseDouble(sValue));
                        break;
                    default:
                        // Any metric not listed above, such as DS_CAPACITY, fails the whole call.
                        throw new FeatureNotSupportedException("Feature not supported");
                }
                // Later rules are still evaluated after a mismatch, so a bad value in any rule
                // still raises an error.
                isPassed = isPassed == null ? matched : isPassed && matched;
            }
            if (Boolean.TRUE.equals(isPassed)) {
                logAlertObjectPassedRules(vRequest);
            }
            return new VmwareAlertRulesOperationResponse().setIsPassed(isPassed);
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }
}
