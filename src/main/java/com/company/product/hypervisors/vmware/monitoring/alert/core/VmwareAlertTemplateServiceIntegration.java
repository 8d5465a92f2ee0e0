/*
 * Saves templates through a save operation and reads one template into a DTO together with its
 * rules, containers, objects and excluded vids. It enables or disables templates, deletes them
 * together with every row keyed by their id, and lists them with an optional match on source
 * names. It also starts the periodic data collection and passes collected batches to the
 * rule-processing operation. Containers hold the monitored hosts, objects hold VMs and datastores,
 * and both are found by alertId, the template's numeric id. Their vids are the items a template
 * counts for licensing.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertTemplateDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateDataSaveOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateProcessRuleOperation;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateDeletedEvent;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegrationException;
import com.company.product.services.monitoring.alert.core.operation.AlertTemplateOperationManageService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The VMware alert templates: the templates, their rules, containers and objects are kept in the vmware_Alert* tables.
 */
@Service
public class VmwareAlertTemplateServiceIntegration implements AlertTemplateServiceIntegration {

    /**
     * Used here only to publish the deletion event after templates are removed.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private AlertTemplateDao alertTemplateDao;
    /**
     * Used here to remove the history of deleted templates.
     */
    @Autowired
    private MonitoringAlertHistoryService monitoringAlertHistoryService;
    @Autowired
    private VmwareAlertTemplateDataSaveOperation vmwareAlertTemplateDataSaveOperation;
    @Autowired
    private VmwareAlertTemplateDataCollectOperation vmwareAlertTemplateDataCollectOperation;
    @Autowired
    private VmwareAlertTemplateProcessRuleOperation vmwareAlertTemplateProcessRuleOperation;
    @Autowired
    private AlertTemplateOperationManageService alertTemplateOperationManageService;

    @Override
    public void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException {
        try {
            // Saving is left wholly to the operation, and this layer only wraps failures.
            vmwareAlertTemplateDataSaveOperation.run(request);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    public AlertTemplateDto getAlertTemplate(String id) throws AlertTemplateServiceIntegrationException {
        try {
            // Conversion runs inside the read block, not after it, since toDto reads the related
            // containers, objects and excluded vids.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    // The unchecked cast lets the generic execute return the DTO as whatever type
                    // readAndReturn expects.
                    return (T) toDto(InventoryUtils.getExisting(gr, id));
                }
            });
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    public AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException {
        return new AlertTemplateSummaryDto();
    }

    /**
     * A null state disables the template.
     */
    @Override
    public void updateAlertTemplateState(String id, Boolean state) throws AlertTemplateServiceIntegrationException {
        try {
            gr.write(() -> {
                // The updated time is set on every call, even when the state does not change.
                AlertTemplate alertTemplate = InventoryUtils.getExisting(gr, id);
                gr.save(alertTemplate.setEnabled(Boolean.TRUE.equals(state)).setUpdated(DatetimeUtils.getCurrentDatetime()));
            });
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Removes the templates with their rules, containers, objects, excluded vids and history.
     */
    @Override
    public void deleteAlertTemplate(String[] ids) throws AlertTemplateServiceIntegrationException {
        try {
            // Filled inside the write block but read after it returns, so the event carries only
            // the ids of templates actually removed.
            List<Long> deletedIds = new ArrayList<>();
            gr.write(() -> {
                for (String vid : ids) {
                    AlertTemplate alertTemplate = InventoryUtils.get(gr, vid);
                    // A vid that resolves to nothing is skipped, so deleting an already deleted
                    // template is no error and adds no id to the event.
                    if (alertTemplate == null) {
                        continue;
                    }
                    Long alertId = alertTemplate.getId();
                    // Rows that point at the template by alertId are removed first and the
                    // template itself last.
                    gr.remove(gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertId));
                    gr.remove(gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertId));
                    gr.remove(gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", alertId));
                    monitoringAlertHistoryService.removeByAlertTemplateId(alertId);
                    gr.remove(alertTemplate);
                    deletedIds.add(alertId);
                }
            });
            // No event is raised when none of the ids matched a template.
            if (!deletedIds.isEmpty()) {
                alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateDeletedEvent(deletedIds, CommonConstants.HvType.VMWARE));
            }
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Sorted by name unless the filter names a sort. A source name criterion matches the templates whose hosts, VMs
     * or datastores carry that name.
     */
    @Override
    public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceIntegrationException {
        try {
            Filter filter = FilterUtils.convertCriteria(AlertTemplateFilter.class, request.getFilter());
            if (filter.getSorts().isEmpty()) {
                filter.withSort(AlertTemplateFilter.NAME.getField(), true);
            }
            // These lists are filled only from source name criteria and go to the DAO with the
            // filter. With no such criterion they stay empty.
            List<Long> hostIds = new ArrayList<>();
            List<Long> vmIds = new ArrayList<>();
            List<Long> datastoreIds = new ArrayList<>();
            for (FilterCriterion criterion : filter.getCriteria()) {
                // A criterion with a null value is ignored. The value is lowercased and matched as
                // a substring of each item's lowercased name, so esx matches a host named ESX-01.
                if (AlertTemplateFilter.SOURCE_NAME.getField().equals(criterion.getName()) && criterion.getValue() != null) {
                    String name = criterion.getValue().toString().toLowerCase();
                    // A container whose source name matches adds its source id to the host ids.
                    for (AlertContainer container : gr.getMultipleByAttribute(AlertContainer.class, null)) {
                        if (isNamed(container.getSourceVid(), name)) {
                            hostIds.add(container.getSourceId());
                        }
                    }
                    // An object of VM type goes to the VM ids, and an object of any other type
                    // goes to the datastore ids.
                    for (AlertObject object : gr.getMultipleByAttribute(AlertObject.class, null)) {
                        if (isNamed(object.getSourceVid(), name)) {
                            (VmwareConstants.TYPE.VM.equals(object.getSourceType()) ? vmIds : datastoreIds).add(object.getSourceId());
                        }
                    }
                }
            }
            // If two source name criteria are given, the ids matched by both are merged into the
            // same three lists before the DAO call.
            ListResult result = alertTemplateDao.getAlertTemplatesByCriteria(filter, hostIds, vmIds, datastoreIds);
            return new AlertTemplatesResponse(result.getList(), result.getTotalCount());
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Starts the periodic collection whose batches come back through processAlertTemplateRule.
     */
    @Override
    public void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException {
        try {
            alertTemplateOperationManageService.start(vmwareAlertTemplateDataCollectOperation);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    public void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> collectedDataDtos) throws AlertTemplateServiceIntegrationException {
        try {
            // The whole batch goes to the rule operation in one call.
            vmwareAlertTemplateProcessRuleOperation.process(collectedDataDtos);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * The monitored hosts of the template with the given id.
     */
    @Override
    public List<Long> getAlertTemplateHostIds(Long itemId) throws AlertTemplateServiceIntegrationException {
        List<Long> ids = new ArrayList<>();
        // Lookup failures are not wrapped here and propagate as thrown.
        for (AlertContainer container : gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", itemId)) {
            // Containers whose monitored flag is off are left out, so the result can be shorter
            // than the template's container list.
            if (container.getMonitored()) {
                ids.add(container.getSourceId());
            }
        }
        return ids;
    }

    /**
     * The VMs and datastores of the template with the given id.
     */
    @Override
    public List<Long> getAlertTemplateObjectSourceIds(Long itemId) throws AlertTemplateServiceIntegrationException {
        List<Long> ids = new ArrayList<>();
        // Every object is returned regardless of type, VMs and datastores together, in lookup
        // order.
        for (AlertObject object : gr.getMultipleByAttribute(AlertObject.class, null, "alertId", itemId)) {
            ids.add(object.getSourceId());
        }
        return ids;
    }

    @Override
    public List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException {
        // Container vids come first, then object vids. The LinkedHashSet keeps that order and
        // keeps each vid once. Example: containers h1, h2 and objects v1, h1 give h1, h2, v1.
        Set<String> vids = new LinkedHashSet<>(alertTemplateDao.getAlertContainerVids());
        vids.addAll(alertTemplateDao.getAlertObjectVids());
        return new ArrayList<>(vids);
    }

    @Override
    public Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException {
        return gr.getInstanceCount(AlertTemplate.class);
    }

    @Override
    public boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException {
        // Rebuilds the whole vid list on each call, with two DAO queries, and then searches it.
        return getAlertTemplateItemVids().contains(vid);
    }

    @Override
    public List<String> getLicensedItemVids() throws AlertTemplateServiceIntegrationException {
        // The licensed items are exactly the template items, containers and objects alike.
        return getAlertTemplateItemVids();
    }

    /**
     * A vid that resolves to nothing, or an item without a name, never matches. name must already
     * be lowercased, as listAlertTemplates passes it.
     */
    private boolean isNamed(String vid, String name) {
        Identifiable item = InventoryUtils.get(gr, vid);
        return item != null && item.getName() != null && item.getName().toLowerCase().contains(name);
    }

    private AlertTemplateDto toDto(AlertTemplate alertTemplate) {
        List<AlertRuleDto> rules = new ArrayList<>();
        // Rules come from the template itself, while containers, objects and excluded vids are
        // each read by alertId.
        for (AlertRule rule : alertTemplate.getRules()) {
            rules.add(new AlertRuleDto()
                    .setId(rule.getId())
                    .setCounterType(rule.getCounterType())
                    .setCondition(rule.getCondition() == null ? null : rule.getCondition().name())
                    .setConditionVal(rule.getConditionVal())
                    .setMetricUnit(rule.getMetricUnit() == null ? null : rule.getMetricUnit().name())
                    .setConditionTime(rule.getConditionTime())
                    .setConditionTimeUnit(rule.getConditionTimeUnit() == null ? null : rule.getConditionTimeUnit().name())
                    .setActive(rule.getActive()));
        }
        List<AlertContainerDto> containers = new ArrayList<>();
        for (AlertContainer container : gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertTemplate.getId())) {
            containers.add(new AlertContainerDto().setSourceVid(container.getSourceVid()).setPosition(container.getPosition()));
        }
        List<AlertObjectDto> objects = new ArrayList<>();
        for (AlertObject object : gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertTemplate.getId())) {
            // An object without a parent container gets a null parent vid.
            objects.add(new AlertObjectDto().setSourceVid(object.getSourceVid()).setPosition(object.getPosition())
                    .setParentContainerSourceVid(object.getSourceParent() == null ? null : object.getSourceParent().getSourceVid()));
        }
        List<String> excludedVids = new ArrayList<>();
        for (AlertExcludedVid excluded : gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", alertTemplate.getId())) {
            excludedVids.add(excluded.getExcludedVid());
        }
        // Boolean.TRUE.equals turns a null sent-mail flag into false and a null enabled flag into
        // DISABLED. Example: a template whose enabled flag is null is shown as DISABLED. toArray
        // on a zero-length array returns a new array sized to each list.
        return new AlertTemplateDto()
                .setVid(InventoryTypeService.toVid(alertTemplate))
                .setName(alertTemplate.getName())
                .setDescription(alertTemplate.getDescription())
                .setEmailAddress(alertTemplate.getEmailAddress())
                .setSentMail(Boolean.TRUE.equals(alertTemplate.isSentMail()))
                .setType(alertTemplate.getType() == null ? null : alertTemplate.getType().name())
                .setSeverity(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_SEVERITY.class, alertTemplate.getSeverity()))
                .setRules(rules)
                .setContainers(containers.toArray(new AlertContainerDto[0]))
                .setObjects(objects.toArray(new AlertObjectDto[0]))
                .setExcludedVid(excludedVids.toArray(new String[0]))
                .setHvType(ApiConstants.HvType.VMWARE)
                .setAdded(alertTemplate.getAdded())
                .setState(Boolean.TRUE.equals(alertTemplate.isEnabled()) ? ApiConstants.MONITORING_ALERT_STATE.ENABLED
                        : ApiConstants.MONITORING_ALERT_STATE.DISABLED)
                .setUpdated(alertTemplate.getUpdated());
    }
}
