/*
 * Holds the result of one protection-coverage collection. It carries an enabled flag, title
 * suffixes, and separate ProtectionInfoDto tables for protected and unprotected items at item,
 * parent and sub-item level, plus a map from verification state to an integer and a weight. Each
 * setter returns this, so a producer can build the object in one chained expression. Readers then
 * take headers and combined row lists from it. getAllRows needs both item tables set, while
 * getAllParentRows skips whichever parent table is null.
 */
package com.company.product.services.reporting.core.integration.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class CollectProtectionCoverageInfoResponse {

    private boolean enabled;
    private String titleSuffix;
    private ProtectionInfoDto protectedItemsInfo;
    private ProtectionInfoDto unprotectedItemsInfo;
    private String parentTitleSuffix;
    private ProtectionInfoDto protectedParentItemsInfo;
    private ProtectionInfoDto unprotectedParentItemsInfo;
    /**
     * Starts empty and is never replaced, since there is no setter. Producers fill it through the
     * map that getVerificationStates returns.
     */
    private Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new HashMap<>();
    private int weight;


    private ProtectionInfoDto protectedSubItemsInfo;
    private String subTypeTitleSuffix;

    public CollectProtectionCoverageInfoResponse() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Like every setter here, this returns the same instance so calls can be chained.
     */
    public CollectProtectionCoverageInfoResponse setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public CollectProtectionCoverageInfoResponse setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
        return this;
    }

    public ProtectionInfoDto getProtectedItemsInfo() {
        return protectedItemsInfo;
    }

    public CollectProtectionCoverageInfoResponse setProtectedItemsInfo(ProtectionInfoDto protectedItemsInfo) {
        this.protectedItemsInfo = protectedItemsInfo;
        return this;
    }

    public ProtectionInfoDto getUnprotectedItemsInfo() {
        return unprotectedItemsInfo;
    }

    public CollectProtectionCoverageInfoResponse setUnprotectedItemsInfo(ProtectionInfoDto unprotectedItemsInfo) {
        this.unprotectedItemsInfo = unprotectedItemsInfo;
        return this;
    }

    public int getWeight() {
        return weight;
    }

    public CollectProtectionCoverageInfoResponse setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    /**
     * When disabled, the item tables are not read and may be null. When enabled,
     * protectedItemsInfo must be set, or dereferencing it throws NullPointerException.
     */
    public String[] getProtectedItemHeaders() {
        if( isEnabled() ){
            return getProtectedItemsInfo().getHeaders();
        } else {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
    }

    /**
     * Protected rows come first, then unprotected rows. Both tables must be non-null before this
     * is called, because neither is checked.
     */
    public List<String[]> getAllRows() {
        List<String[]> rows = new ArrayList<>();
        rows.addAll(protectedItemsInfo.getRows());
        rows.addAll(unprotectedItemsInfo.getRows());
        return rows;
    }

    /**
     * Unlike getAllRows, each parent table is optional. With neither set the result is an empty
     * list; with only unprotectedParentItemsInfo set, the result holds just its rows.
     */
    public List<String[]> getAllParentRows() {
        List<String[]> rows = new ArrayList<>();
        if( protectedParentItemsInfo != null ) {
            rows.addAll(protectedParentItemsInfo.getRows());
        }
        if( unprotectedParentItemsInfo != null ) {
            rows.addAll(unprotectedParentItemsInfo.getRows());
        }
        return rows;
    }

    public ProtectionInfoDto getProtectedParentItemsInfo() {
        return protectedParentItemsInfo;
    }

    public CollectProtectionCoverageInfoResponse setProtectedParentItemsInfo(ProtectionInfoDto protectedParentItemsInfo) {
        this.protectedParentItemsInfo = protectedParentItemsInfo;
        return this;
    }

    public ProtectionInfoDto getUnprotectedParentItemsInfo() {
        return unprotectedParentItemsInfo;
    }

    public CollectProtectionCoverageInfoResponse setUnprotectedParentItemsInfo(ProtectionInfoDto unprotectedParentItemsInfo) {
        this.unprotectedParentItemsInfo = unprotectedParentItemsInfo;
        return this;
    }

    public String getParentTitleSuffix() {
        return parentTitleSuffix;
    }

    public CollectProtectionCoverageInfoResponse setParentTitleSuffix(String parentTitleSuffix) {
        this.parentTitleSuffix = parentTitleSuffix;
        return this;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's puts are stored in this response.
     */
    public Map<JobExecutionStep.VERIFICATION_STATE, Integer> getVerificationStates() {
        return verificationStates;
    }

    public ProtectionInfoDto getProtectedSubItemsInfo() {
        return protectedSubItemsInfo;
    }

    public CollectProtectionCoverageInfoResponse setProtectedSubItemsInfo(ProtectionInfoDto protectedSubItemsInfo) {
        this.protectedSubItemsInfo = protectedSubItemsInfo;
        return this;
    }

    public String getSubTypeTitleSuffix() {
        return subTypeTitleSuffix;
    }

    public CollectProtectionCoverageInfoResponse setSubTypeTitleSuffix(String subTypeTitleSuffix) {
        this.subTypeTitleSuffix = subTypeTitleSuffix;
        return this;
    }
}
