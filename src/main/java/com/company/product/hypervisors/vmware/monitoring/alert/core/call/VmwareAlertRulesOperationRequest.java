/*
 * Carries the input of an alert-rules operation: the alert id, the source vid it applies to, the
 * rules, a string-to-string data mapping and the collection time. The object is built by chaining
 * the setters, and each of the five setters stores the reference it is given and returns the same
 * instance.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class VmwareAlertRulesOperationRequest implements AlertRulesOperationRequest {
    private Long alertId;
    private String sourceVid;
    private List<AlertRule> rules;
    private Map<String, String> dataMapping;
    private DateTime collectedDate;

    @Override
    public String toString() {
        // Prints alertId under the label alertTemplateVid with an ALERT_TEMPLATE- prefix, so
        // alertId 7 shows as ALERT_TEMPLATE-7. A null dataMapping is written as the word null.
        return "VmwareAlertRulesOperationRequest{\n" +
                " alertTemplateVid=ALERT_TEMPLATE-" + alertId + ",\n" +
                " sourceVid='" + sourceVid + '\'' + ",\n" +
                " rules='" + rules + '\'' + ",\n" +
                " dataMapping=" + (dataMapping != null ? dataMapping.toString() : "null") + ",\n" +
                " collectedDate=" + collectedDate +
                '}';
    }

    public Long getAlertId() {
        return alertId;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public List<AlertRule> getRules() {
        return rules;
    }

    public Map<String, String> getDataMapping() {
        return dataMapping;
    }

    public DateTime getCollectedDate() {
        return collectedDate;
    }

    /**
     * Returns this so several fields can be set in one expression.
     */
    public VmwareAlertRulesOperationRequest setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public VmwareAlertRulesOperationRequest setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public VmwareAlertRulesOperationRequest setRules(List<AlertRule> rules) {
        this.rules = rules;
        return this;
    }

    public VmwareAlertRulesOperationRequest setDataMapping(Map<String, String> dataMapping) {
        this.dataMapping = dataMapping;
        return this;
    }

    public VmwareAlertRulesOperationRequest setCollectedDate(DateTime collectedDate) {
        this.collectedDate = collectedDate;
        return this;
    }
}
