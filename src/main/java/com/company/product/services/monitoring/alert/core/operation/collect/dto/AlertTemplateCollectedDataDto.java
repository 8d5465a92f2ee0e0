/*
 * Mutable holder for one collected data record tied to an alert: its id, a source vid, a map of
 * string keys to string values, and the time it was collected. Each setter returns the same
 * instance, so a record can be built in one chained expression. The constructor sets nothing, so
 * any field left unset stays null.
 */
package com.company.product.services.monitoring.alert.core.operation.collect.dto;

import java.util.Map;

import org.joda.time.DateTime;

public class AlertTemplateCollectedDataDto {
    private Long alertId;
    private String sourceVid;
    private Map<String, String> dataMapping;
    private DateTime collectedDate;

    public AlertTemplateCollectedDataDto() { }

    public Long getAlertId() {
        return alertId;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public Map<String, String> getDataMapping() {
        return dataMapping;
    }

    public DateTime getCollectedDate() {
        return collectedDate;
    }

    public AlertTemplateCollectedDataDto setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public AlertTemplateCollectedDataDto setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * Keeps the caller's map reference as given, so later changes to that map show through this
     * object.
     */
    public AlertTemplateCollectedDataDto setDataMapping(Map<String, String> dataMapping) {
        this.dataMapping = dataMapping;
        return this;
    }

    public AlertTemplateCollectedDataDto setCollectedDate(DateTime collectedDate) {
        this.collectedDate = collectedDate;
        return this;
    }
}
