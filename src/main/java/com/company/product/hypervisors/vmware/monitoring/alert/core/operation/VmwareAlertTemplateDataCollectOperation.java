/*
 * Gathers monitoring data for alert templates by first planning the work and then running it per
 * discovery item. Planning turns each template, its rules, and the hosts, VMs or datastores
 * attached to it into requests keyed by discovery item and then by template id. It skips objects
 * whose last alert is more recent than the template's longest rule condition. Collection opens one
 * ServiceInstance per discovery item, stamps each request with it and the run's start time, hands
 * the request to the host, VM or datastore collector, and closes the connection before moving on.
 * All collected DTOs are returned together, or any failure is wrapped and rethrown.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertContainerService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertHistoryService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertObjectService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertRuleService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertTemplateService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateDataStoreDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateHostDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateVmDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.monitoring.alert.core.operation.integration.AlertTemplateDataCollectOperationIntegration;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareAlertTemplateDataCollectOperation implements AlertTemplateDataCollectOperationIntegration {
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;
    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwareAlertTemplateHostDataCollectionOperation vmwareAlertTemplateHostDataCollectionOperation;
    @Autowired
    private VmwareAlertTemplateVmDataCollectionOperation vmwareAlertTemplateVmDataCollectionOperation;
    @Autowired
    private VmwareAlertTemplateDataStoreDataCollectionOperation vmwareAlertTemplateDataStoreDataCollectionOperation;

    @Autowired
    private MonitoringAlertTemplateService monitoringAlertTemplateService;
    @Autowired
    private MonitoringAlertRuleService monitoringAlertRuleService;
    @Autowired
    private MonitoringAlertContainerService monitoringAlertContainerService;
    @Autowired
    private MonitoringAlertHistoryService monitoringAlertHistoryService;
    @Autowired
    private MonitoringAlertObjectService monitoringAlertObjectService;

    @Override
    public List<AlertTemplateCollectedDataDto> collect() throws AlertTemplateServiceException {
        // One start time is used for the skip check during planning, as the start date on every
        // request, and as the origin of every elapsed-seconds log. The finished message for a
        // later discovery item therefore reports time since the whole run began, not since that
        // item started.
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            // Prepare
            Map<Long, Map<Long, VmwareAlertTemplateDataCollectionRequest>> map = prepareAlertTemplateDataCollectionRequest(startTime);
            List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();

            for (Long diId : map.keySet()) {
                VmwareDiscoveryItem discoveryItem = vmwareDiscoveryItemService.getById(diId);
                TransporterHost proxyTransporter = vmwareTransporterHostService.getVmwareProxyTransporter(discoveryItem);
                ServiceInstance si = VmwareUtils.createServiceInstance(discoveryItem, proxyTransporter);
                try {

                alerter.l7info(Options.prefixedBy(discoveryItem), "monitoring.alerttemplate.service.data.collection.start");

                for (Long alertTemplateId : map.get(diId).keySet()) {
                    VmwareAlertTemplateDataCollectionRequest request = map.get(diId).get(alertTemplateId);
                    // The connection and start time are only known here, so requests built during
                    // planning get them just before dispatch. All templates under one discovery
                    // item share the same connection.
                    request.setStartDate(startTime).setSi(si);

                    // Dispatch to the collector for the request's object type
                    switch (map.get(diId).get(alertTemplateId).getType()) {
                        case HOST:
                            collectedDataDtos.addAll(vmwareAlertTemplateHostDataCollectionOperation.collect(request));
                            break;
                        case VM:
                            collectedDataDtos.addAll(vmwareAlertTemplateVmDataCollectionOperation.collect(request));
                            break;
                        case DATASTORE:
                            collectedDataDtos.addAll(vmwareAlertTemplateDataStoreDataCollectionOperation.collect(request));
                            break;
                        default:
                            break;
                    }

                    if (GlobalSettingsService.isDebugMode()) {
                        // The logged list is the running total for the whole run, including
                        // results from earlier templates and discovery items, not just this
                        // request's.
                        alerter.l7info(Options.prefixedBy(discoveryItem), "monitoring.alerttemplate.service.data.collected", collectedDataDtos);
                    }
                }

                } finally {
                    // Closed in finally so the connection is released even when a collector
                    // throws; the exception still leaves the loop and reaches the outer catch.
                    si.close();
                }
                alerter.l7info(Options.prefixedBy(discoveryItem), "monitoring.alerttemplate.service.data.collection.finished", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }

            return collectedDataDtos;
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7info("monitoring.alerttemplate.service.data.collection.failed", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Builds the plan as discovery item id, then template id, then request. Each request carries
     * the template id, its converted type, the distinct counter types of the template's rules, and
     * a morId list plus a morId-to-vid map for the objects still due. A template whose objects
     * belong to several discovery items yields one request under each of them.
     */
    private Map<Long, Map<Long, VmwareAlertTemplateDataCollectionRequest>> prepareAlertTemplateDataCollectionRequest(final DateTime startTime) throws Exception {
        Map<Long, Map<Long, VmwareAlertTemplateDataCollectionRequest>> map = new HashMap<>();

        List<AlertTemplate> alertTemplates = monitoringAlertTemplateService.getListBy(true);
        for (AlertTemplate alertTemplate : alertTemplates) {

            List<AlertRule> rules = monitoringAlertRuleService.getListBy(alertTemplate, true);
            // distinct keeps each metric once, in first-seen order, even when several rules check
            // the same counter.
            List<VmwareMntConstants.METRIC> counterTypes = rules.stream().map(AlertRule::getCounterType).distinct().collect(Collectors.toList());
            // The longest condition window in milliseconds over these rules, or 0 when there are
            // no rules.
            int maxTime = getMaxConditionTime(rules);

            VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE requestType = DtoHelperService.convertTo(VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE.class, alertTemplate.getType());

            switch (alertTemplate.getType()) {
                case HOST:
                    List<AlertContainer> containers = monitoringAlertContainerService.getListBy(alertTemplate.getId(), true);

                    for (AlertContainer container : containers) {
                        //verify over time to disable alert triggered
                        AlertHistory history = monitoringAlertHistoryService.getBy(alertTemplate.getId(), container.getSourceVid());
                        // Skips an object whose last trigger is less than maxTime ms before the
                        // start time, with 100 ms of slack. Example: with maxTime 300000 and a
                        // trigger 120000 ms ago, 120100 < 300000, so the host is skipped. A
                        // trigger 300000 ms ago gives 300100, which is not less, so the host is
                        // collected. With maxTime 0, only a trigger stamped more than 100 ms after
                        // the start can cause a skip.
                        if (history != null && startTime.getMillis() + 100 - history.getTriggered().getMillis() < maxTime) {
                            continue;
                        }

                        // The map levels are created on first use. The request is added before the
                        // object lookup, so a template whose hosts are all missing still gets a
                        // request with an empty morId list and map, and it is dispatched anyway.
                        if (!map.containsKey(container.getDiscoveryItemId())) {
                            map.put(container.getDiscoveryItemId(), new HashMap<>());
                        }

                        if (!map.get(container.getDiscoveryItemId()).containsKey(alertTemplate.getId())) {
                            map.get(container.getDiscoveryItemId()).put(alertTemplate.getId(), new VmwareAlertTemplateDataCollectionRequest(alertTemplate.getId(), requestType, counterTypes));
                        }

                        // The container's source vid is looked up as an ESX host. A host that is
                        // not found is left out, and a found host's morId goes into both the list
                        // and the morId-to-vid map.
                        EsxHost esxHost = esxHostService.getByVid(container.getSourceVid());
                        if (esxHost != null) {
                            map.get(container.getDiscoveryItemId()).get(alertTemplate.getId()).getMorIdList().add(esxHost.getMorId());
                            map.get(container.getDiscoveryItemId()).get(alertTemplate.getId()).getMapMorIdVid().put(esxHost.getMorId(), container.getSourceVid());
                        }
                    }

                    break;
                case VM:
                case DATASTORE:
                    // VM and datastore templates take their targets from alert objects instead of
                    // containers. The history skip and map building work as for hosts; only the
                    // lookup below differs.
                    List<AlertObject> objects = monitoringAlertObjectService.getListBy(alertTemplate.getId());

                    for (AlertObject obj : objects) {
                        //verify over time to disable alert triggered
                        AlertHistory history = monitoringAlertHistoryService.getBy(alertTemplate.getId(), obj.getSourceVid());
                        if (history != null && startTime.getMillis() + 100 - history.getTriggered().getMillis() < maxTime) {
                            continue;
                        }

                        if (!map.containsKey(obj.getDiscoveryItemId())) {
                            map.put(obj.getDiscoveryItemId(), new HashMap<>());
                        }

                        if (!map.get(obj.getDiscoveryItemId()).containsKey(alertTemplate.getId())) {
                            map.get(obj.getDiscoveryItemId()).put(alertTemplate.getId(), new VmwareAlertTemplateDataCollectionRequest(alertTemplate.getId(), requestType, counterTypes));
                        }

                        // Inside this shared case, any type that is not VM is treated as a
                        // datastore.
                        if (alertTemplate.getType() == AlertTemplate.ALERT_TYPE.VM) {
                            VirtualMachine virtualMachine = virtualMachineService.getByVid(obj.getSourceVid());
                            if (virtualMachine != null) {
                                map.get(obj.getDiscoveryItemId()).get(alertTemplate.getId()).getMorIdList().add(virtualMachine.getMorId());
                                map.get(obj.getDiscoveryItemId()).get(alertTemplate.getId()).getMapMorIdVid().put(virtualMachine.getMorId(), obj.getSourceVid());
                            }
                        } else {
                            Datastore datastore = datastoreService.getByVid(obj.getSourceVid());
                            if (datastore != null) {
                                map.get(obj.getDiscoveryItemId()).get(alertTemplate.getId()).getMorIdList().add(datastore.getMorId());
                                map.get(obj.getDiscoveryItemId()).get(alertTemplate.getId()).getMapMorIdVid().put(datastore.getMorId(), obj.getSourceVid());
                            }
                        }
                    }
                    break;
                default:
                    // Reached only by an ALERT_TYPE constant with no case here; a null type throws
                    // NullPointerException at the switch itself.
                    throw new FeatureNotSupportedException("Not support action type: " + alertTemplate.getType());
            }
        }

        return map;
    }

    /**
     * Converts each rule's condition time to milliseconds and keeps the largest. Example: rules of
     * 2 MINUTE and 90 SECOND give 120000 and 90000, so 120000 is returned.
     */
    private Integer getMaxConditionTime(List<AlertRule> rules) {
        Integer maxTime = 0;

        for (AlertRule r : rules) {
            Integer ruleTime;
            switch (r.getConditionTimeUnit()) {
                case HOUR:
                    // This is int arithmetic, so the value holds only up to 596 hours: 597 times
                    // 3600000 exceeds 2147483647.
                    ruleTime = r.getConditionTime() * 60 * 60 * 1000;
                    break;
                case MINUTE:
                    ruleTime = r.getConditionTime() * 60 * 1000;
                    break;
                case SECOND:
                    ruleTime = r.getConditionTime() * 1000;
                    break;
                case MILLISECOND:
                    ruleTime = r.getConditionTime();
                    break;
                default:
                    // An unknown unit fails the whole planning step, and with it the whole
                    // collection run.
                    throw new FeatureNotSupportedException("Feature not supported time unit: " + r.getConditionTimeUnit());
            }
            maxTime = maxTime > ruleTime ? maxTime : ruleTime;
        }

        return maxTime;
    }
}
