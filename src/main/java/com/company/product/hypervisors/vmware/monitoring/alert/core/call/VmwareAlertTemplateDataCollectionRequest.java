/*
 * Describes one data-collection job for an alert template: which template it is for, whether it
 * targets hosts, VMs or datastores, which metrics to read, the vSphere ServiceInstance to read
 * them through, the managed object ids taking part and the start date. The constructor fixes the
 * template, type and metrics. It also creates an empty, mutable id list and map, so callers can
 * add participants through the getters. The connection and start date stay null until their
 * chained setters are called.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class VmwareAlertTemplateDataCollectionRequest {
    private ServiceInstance si;
    private long alertTemplateId;
    private ALERT_TYPE type;
    private List<VmwareMntConstants.METRIC> counterTypes;

    // participant resources
    private List<String> morIdList;
    /**
     * Filled alongside morIdList through the getter; setMapMorIdVid replaces this map instance
     * rather than merging into it.
     */
    private Map<String, String> mapMorIdVid;

    private DateTime startDate;

    public VmwareAlertTemplateDataCollectionRequest(long alertTemplateId, ALERT_TYPE type, List<VmwareMntConstants.METRIC> counterTypes) {
        this.alertTemplateId = alertTemplateId;
        this.type = type;
        this.counterTypes = counterTypes;
        this.morIdList = new ArrayList<>();
        this.mapMorIdVid = new HashMap<>();
    }

    public ServiceInstance getSi() {
        return si;
    }

    public long getAlertTemplateId() {
        return alertTemplateId;
    }

    public ALERT_TYPE getType() {
        return type;
    }

    public List<VmwareMntConstants.METRIC> getCounterTypes() {
        return counterTypes;
    }

    public List<String> getMorIdList() {
        return morIdList;
    }

    public Map<String, String> getMapMorIdVid() {
        return mapMorIdVid;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public VmwareAlertTemplateDataCollectionRequest setSi(ServiceInstance si) {
        this.si = si;
        return this;
    }

    public VmwareAlertTemplateDataCollectionRequest setAlertTemplateId(long alertTemplateId) {
        this.alertTemplateId = alertTemplateId;
        return this;
    }

    public VmwareAlertTemplateDataCollectionRequest setType(ALERT_TYPE type) {
        this.type = type;
        return this;
    }

    public VmwareAlertTemplateDataCollectionRequest setCounterTypes(List<VmwareMntConstants.METRIC> counterTypes) {
        this.counterTypes = counterTypes;
        return this;
    }

    /**
     * Replaces the list the constructor created, so ids added earlier through getMorIdList no
     * longer belong to this request.
     */
    public VmwareAlertTemplateDataCollectionRequest setMorIdList(List<String> morIdList) {
        this.morIdList = morIdList;
        return this;
    }

    public VmwareAlertTemplateDataCollectionRequest setMapMorIdVid(Map<String, String> mapMorIdVid) {
        this.mapMorIdVid = mapMorIdVid;
        return this;
    }

    public VmwareAlertTemplateDataCollectionRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    /**
     * Kind of inventory object the template watches; it is set at construction and can be changed
     * through setType.
     */
    public static enum ALERT_TYPE {
        HOST,
        VM,
        DATASTORE
    }
}
