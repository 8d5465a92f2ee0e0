/*
 * Result of a pre-check listing the transporter hosts that will not be auto-updated, together with
 * a total and a list of reason strings. Every field is null until set, and setters return this for
 * chaining.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

/**
 * Response with transporters which will not be auto updated
 */
public class PreCheckAutoUpdateResponse {
    private List<TransporterHost> wontUpdateList;
    /**
     * Set independently of the lists; nothing here derives it from their sizes.
     */
    private Integer total;
    private List<String> reasonList;

    public List<TransporterHost> getWontUpdateList() {
        return wontUpdateList;
    }

    public PreCheckAutoUpdateResponse setWontUpdateList(List<TransporterHost> wontUpdateList) {
        this.wontUpdateList = wontUpdateList;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    public PreCheckAutoUpdateResponse setTotal(Integer total) {
        this.total = total;
        return this;
    }

    public List<String> getReasonList() {
        return reasonList;
    }

    public PreCheckAutoUpdateResponse setReasonList(List<String> reasonList) {
        this.reasonList = reasonList;
        return this;
    }
}
