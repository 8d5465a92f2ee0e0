/*
 * Pairs a list of throttling rules with an int total that is stored separately, so nothing here
 * ties total to data.size(); the constructor sets both and the chained setters replace either one.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.util.List;

public class GetBandwidthThrottlingRuleListResponse {

    private List<BandwidthThrottlingRule> data;
    private int total;

    public List<BandwidthThrottlingRule> getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public GetBandwidthThrottlingRuleListResponse setData(List<BandwidthThrottlingRule> data) {
        this.data = data;
        return this;
    }

    public GetBandwidthThrottlingRuleListResponse setTotal(int total) {
        this.total = total;
        return this;
    }

    public GetBandwidthThrottlingRuleListResponse(List<BandwidthThrottlingRule> data, int total) {
        this.data = data;
        this.total = total;
    }
}
