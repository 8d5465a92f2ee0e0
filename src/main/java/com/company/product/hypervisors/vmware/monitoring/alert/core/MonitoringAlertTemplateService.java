/*
 * Creates, edits and looks up monitoring alert templates for VMware inventory, storing each
 * template with its rules, containers, monitored objects and excluded vids. The create and edit
 * methods each do all of their persistence inside one gr.write lambda. They map request DTOs onto
 * model entities, resolve each source vid into its inventory type and VMware discovery item, and
 * save through the GenericResolver. Edit splits stored rows into delete, update and add sets by
 * matching source vids or rule ids, then clears alert history for monitored items that were
 * dropped. Both end by publishing an AlertTemplateSavedEvent, and every public method wraps any
 * Throwable in VmwareAlertTemplateServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertHistoryDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateSavedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringAlertTemplateService {
	/**
	 * Fixed condition time of 20*1000 = 20000, given to every rule whose counter type is
	 * VM_LATEST_SNAPSHOT_AGE. It replaces whatever condition time the request carries, in both
	 * create and edit.
	 */
	private final int MILLISECONDS_20 = 20*1000;

	/**
	 * Publishes the AlertTemplateSavedEvent at the end of create and edit.
	 */
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;
	/**
	 * Resolver behind every read, save and remove in this service, including the gr.write call
	 * that wraps create and edit.
	 */
	@Autowired
	private GenericResolver gr;
	/**
	 * Supplies the discovery item whose id is copied onto new containers and objects.
	 */
	@Autowired
	private VmwareMonitoringService vmwareMonitoringService;

	/**
	 * Used only by edit, to delete alert history for sources removed from a template.
	 */
	@Autowired
	private AlertHistoryDao alertHistoryDao;
	
	/**
	 * Loads templates by their enabled flag. Create always stores enabled = true and edit never
	 * changes it.
	 */
	public List<AlertTemplate> getListBy(boolean enabled) throws VmwareAlertTemplateServiceException {
		try {
			return gr.getMultipleByAttribute(AlertTemplate.class, null, new Object[] {"enabled", enabled});
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Save new alert template with containers and objects.
	 * @param request save alert template request
	 * @throws VmwareAlertTemplateServiceException
	 */
	public void create(SaveAlertTemplateRequest request) throws VmwareAlertTemplateServiceException {
		try {
			// Everything below runs inside the lambda, so a failure at any step reaches the outer
			// catch and is rethrown as the service exception.
			gr.write(() -> {
				//create common date time
				DateTime dateTime = DatetimeUtils.getCurrentDatetime();

				//save alert rules
				List<AlertRule> alertRules = new ArrayList<>();
				// Each rule DTO becomes a new AlertRule. Enum fields are converted with
				// DtoHelperService, and added and updated share one timestamp with the template.
				for (AlertRuleDto ruleDto : request.getRules()) {
					AlertRule alertRule = new AlertRule()
							.setCondition(DtoHelperService.convertTo(AlertRule.CONDITION_TYPE.class, ruleDto.getCondition()))
							.setConditionTimeUnit(DtoHelperService.convertTo(AlertRule.CONDITION_TIME_UNIT.class, ruleDto.getConditionTimeUnit()))
							.setConditionVal(ruleDto.getConditionVal())
							.setCounterType(DtoHelperService.convertTo(VmwareMntConstants.METRIC.class, ruleDto.getCounterType()))
							.setMetricUnit(DtoHelperService.convertTo(AlertRule.METRIC_UNIT.class, ruleDto.getMetricUnit()))
							.setActive(ruleDto.getActive())
							.setAdded(dateTime)
							.setUpdated(dateTime);
					// use a fixed condition time for VM latest snapshot age alert rule
					if(VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_AGE.equals(ruleDto.getCounterType())){
						alertRule.setConditionTime(MILLISECONDS_20);
					}else{
						alertRule.setConditionTime(ruleDto.getConditionTime());
					}

					alertRules.add(alertRule);
				}

				//save alert template
				AlertTemplate alertTemplate = new AlertTemplate()
						.setName(request.getName())
						.setDescription(request.getDescription())
						.setType(request.getType())
						.setEmailAddress(request.getEmailAddress())
						.setIsSentMail(request.getIsSentMail())
						.setEnabled(true)
						.setSeverity(request.getSeverity())
						.setRules(alertRules)
						.setAdded(dateTime)
						.setUpdated(dateTime);
				// The template must be saved before any container or object is built, because they
				// take alertTemplate.getId() as their alertId.
				gr.save(alertTemplate);

				//save all alert containers
				List<AlertContainer> alertContainers = new ArrayList<>();
				for (AlertContainerDto dto : request.getContainers()) {
					// The vid is split into a type name and an id. valueOf throws if the type name
					// is not a VmwareConstants.TYPE constant, and that aborts the whole create.
					Pair<String, Long> typeId = InventoryTypeService.fromVid(dto.getSourceVid());
					VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
					VmwareDiscoveryItem discoveryItem = null;
					// Datastore DC containers skip the discovery lookup, so they are saved without
					// a discoveryItemId.
					if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
						discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(dto.getSourceVid());
					}

					AlertContainer alertContainer = new AlertContainer()
							.setAlertId(alertTemplate.getId())
							.setSourceId(InventoryTypeService.getIdFromVid(dto.getSourceVid()))
							.setSourceVid(dto.getSourceVid())
							.setSourceType(sourceType)
							.setPosition(dto.getPosition())
							.setAdded(dateTime);

					if(discoveryItem != null) {
						alertContainer.setDiscoveryItemId(discoveryItem.getId());
					}

					// HOST alert only need flag monitored for Esx, for other set default monitored is false
					if (AlertTemplate.ALERT_TYPE.HOST.equals(request.getType()) && VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)) {
						alertContainer.setMonitored(true);
					} else {
						alertContainer.setMonitored(false);
					}

					alertContainers.add(alertContainer);
				}

				// The save is skipped when the request has no containers.
				if (!alertContainers.isEmpty()) {
					gr.save(alertContainers);
				}

				//save all alert objects
				List<AlertObject> alertObjects = new ArrayList<>();
				for (AlertObjectDto dto : request.getObjects()) {
					Pair<String, Long> typeId = InventoryTypeService.fromVid(dto.getSourceVid());
					VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
					VmwareDiscoveryItem discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(dto.getSourceVid());
					// The parent is found by matching the object's parentContainerSourceVid
					// against containers built just above. If none matches, the parent is null,
					// and with duplicate container vids the first one wins.
					AlertContainer container = alertContainers.stream().filter(item -> item.getSourceVid().equals(dto.getParentContainerSourceVid())).findFirst().orElse(null);
					AlertObject alertObject = new AlertObject()
							.setAlertId(alertTemplate.getId())
							.setSourceId(typeId.getTwo())
							.setSourceVid(dto.getSourceVid())
							.setSourceType(sourceType)
							.setTemplate(false)
							.setDiscoveryItemId(discoveryItem.getId())
							.setSourceParent(container)
							.setPosition(dto.getPosition())
							.setAdded(dateTime);

					alertObjects.add(alertObject);
				}

				if (!alertObjects.isEmpty()) {
					gr.save(alertObjects);
				}

				// save all excluded vids
				saveAlertTemplateExcludeVid(request.getExcludedVid(), alertTemplate.getId(), dateTime);

				//raise alert template changed event
				alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateSavedEvent(alertTemplate.getId(), CommonConstants.HvType.VMWARE));
			});
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Save alert template changes.
	 * @param request save alert template request
	 * @throws VmwareAlertTemplateServiceException
	 */
	public void edit(SaveAlertTemplateRequest request) throws VmwareAlertTemplateServiceException {
		try {
			gr.write(() -> {
				//create common date time
				DateTime dateTime = DatetimeUtils.getCurrentDatetime();

				// The template is looked up by vid. If it is not found, edit returns without
				// saving anything or raising an event.
				AlertTemplate alertTemplate = InventoryUtils.get(gr, request.getVid());
				if (alertTemplate == null) {
					return;
				}

				//process alert rules
				List<AlertRule> editAlertRules = processAlertRule(request, alertTemplate, dateTime);
				alertTemplate.getRules().clear();
				alertTemplate.getRules().addAll(editAlertRules);

				//update alert template
				alertTemplate.setName(request.getName())
						.setDescription(request.getDescription())
						.setType(request.getType())
						.setEmailAddress(request.getEmailAddress())
						.setIsSentMail(request.getIsSentMail())
						.setSeverity(request.getSeverity())
						.setUpdated(dateTime);
				// setType has already applied the requested type, so the HOST checks below use the
				// new type, not the stored one.
				gr.save(alertTemplate);

				List<AlertContainer> alertContainers = gr.getMultipleByAttribute(AlertContainer.class, null, new Object[] {"alertId", alertTemplate.getId()});
				// Keyed by source vid, so if the request repeats a vid the last DTO for it wins.
				// The initial capacity is only a sizing hint.
				Map<String, AlertContainerDto> alertContainerDtoMap = new HashMap<>(2);
				List<String> deleteResourceVids = new ArrayList<>();
				List<AlertContainer> deleteContainerItems = new ArrayList<>();
				List<AlertContainer> editContainerItems = new ArrayList<>();
				List<AlertContainer> addContainerItems = new ArrayList<>();
				//add data for alertContainerDtoMap
				for (AlertContainerDto containerDto : request.getContainers()) {
					alertContainerDtoMap.put(containerDto.getSourceVid(), containerDto);
				}
				for (AlertContainer alertContainer : alertContainers) {
					AlertContainerDto alertDto = alertContainerDtoMap.get(alertContainer.getSourceVid());
					// For HOST alert, all existing containers are replaced by the requested ones
					if (AlertTemplate.ALERT_TYPE.HOST.equals(alertTemplate.getType())) {
						deleteContainerItems.add(alertContainer);
						// add deleted item to deleteResourceVids to remove
						if (alertContainer.getMonitored() && alertDto == null) {
							deleteResourceVids.add(alertContainer.getSourceVid());
						}
					} else {
						// For other template types, stored containers missing from the request are
						// deleted, and the rest keep their row with only the position updated.
						if (alertDto == null) {
							//remove all alert containers that are removed by edit request
							deleteContainerItems.add(alertContainer);
							// only remove related alert history for monitored objects
							if (alertContainer.getMonitored()) {
								deleteResourceVids.add(alertContainer.getSourceVid());
							}
						} else {
							//update alert containers that are edited by edit request
							alertContainer.setPosition(alertDto.getPosition());
							editContainerItems.add(alertContainer);
						}
					}
				}
				// save all add alert container
				for (AlertContainerDto alertContainerDto : request.getContainers()) {
					// A requested container with no kept row becomes a new container. This is
					// built the same way as in create, including the datastore DC skip and the ESX
					// monitored rule.
					AlertContainer alertContainer = editContainerItems.stream().filter(item -> item.getSourceVid().equals(alertContainerDto.getSourceVid())).findFirst().orElse(null);
					if (alertContainer == null) {
						Pair<String, Long> typeId = InventoryTypeService.fromVid(alertContainerDto.getSourceVid());
						VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
						VmwareDiscoveryItem discoveryItem = null;
						if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
							discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(alertContainerDto.getSourceVid());
						}

						alertContainer = new AlertContainer()
								.setAlertId(alertTemplate.getId())
								.setSourceId(InventoryTypeService.getIdFromVid(alertContainerDto.getSourceVid()))
								.setSourceVid(alertContainerDto.getSourceVid())
								.setSourceType(sourceType)
								.setPosition(alertContainerDto.getPosition())
								.setAdded(dateTime);
						if(discoveryItem != null) {
							alertContainer.setDiscoveryItemId(discoveryItem.getId());
						}

						// HOST alert only need flag monitored for Esx, for other set default monitored is false
						if (AlertTemplate.ALERT_TYPE.HOST.equals(request.getType()) && VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)) {
							alertContainer.setMonitored(true);
						} else {
							alertContainer.setMonitored(false);
						}
						addContainerItems.add(alertContainer);
					}
				}

				// Kept and new containers are saved together. The combined list is also the pool
				// that object parents are chosen from below.
				editContainerItems.addAll(addContainerItems);
				gr.save(editContainerItems);


				List<AlertObject> alertObjects = gr.getMultipleByAttribute(AlertObject.class, null, new Object[] {"alertId", alertTemplate.getId()});
				Map<String, AlertObjectDto> alertObjectDtoMap = new HashMap<>(2);
				Map<String, AlertObject> alertObjectMap = new HashMap<>(2);
				List<AlertObject> deleteObjectItems = new ArrayList<>();
				List<AlertObject> editObjectItems = new ArrayList<>();
				List<AlertObject> addObjectItems = new ArrayList<>();
				// add data to alertObjectDtoMap
				for (AlertObjectDto alertObjectDto : request.getObjects()) {
					alertObjectDtoMap.put(alertObjectDto.getSourceVid(), alertObjectDto);
				}
				for (AlertObject alertObject : alertObjects) {
					AlertObjectDto alertDto = alertObjectDtoMap.get(alertObject.getSourceVid());
					// Objects missing from the request are deleted, and their vids always go to
					// history deletion, whether monitored or not.
					if (alertDto == null) {
						//remove alert objects that are removed by edit request
						deleteObjectItems.add(alertObject);
						deleteResourceVids.add(alertObject.getSourceVid());
					} else {
						//update alert objects that are edited by edit request
						AlertContainer alertContainer = editContainerItems.stream().filter(item -> item.getSourceVid().equals(alertDto.getParentContainerSourceVid())).findFirst().orElse(null);
						alertObject.setSourceParent(alertContainer);
						alertObject.setPosition(alertDto.getPosition());
						editObjectItems.add(alertObject);
						alertObjectMap.put(alertObject.getSourceVid(), alertObject);
					}
				}

				// Requested objects with no kept row are built as new objects, with the same
				// lookups as in create.
				for (AlertObjectDto alertObjectDto : request.getObjects()) {
					AlertObject alertObject = alertObjectMap.get(alertObjectDto.getSourceVid());
					if (alertObject == null) {
						Pair<String, Long> typeId = InventoryTypeService.fromVid(alertObjectDto.getSourceVid());
						VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
						VmwareDiscoveryItem discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(alertObjectDto.getSourceVid());
						AlertContainer alertContainer = editContainerItems.stream().filter(item -> item.getSourceVid().equals(alertObjectDto.getParentContainerSourceVid())).findFirst().orElse(null);
						alertObject = new AlertObject()
								.setAlertId(alertTemplate.getId())
								.setSourceId(typeId.getTwo())
								.setSourceVid(alertObjectDto.getSourceVid())
								.setTemplate(false)
								.setSourceType(sourceType)
								.setSourceParent(alertContainer)
								.setDiscoveryItemId(discoveryItem.getId())
								.setPosition(alertObjectDto.getPosition())
								.setAdded(dateTime);
						addObjectItems.add(alertObject);
					}
				}

				//remove all alert objects that are removed by edit request
				if (!deleteObjectItems.isEmpty()) {
					// Objects are removed and saved with their new parents before stale containers
					// are removed at 342. At that point no saved object refers to a container in
					// the delete set.
					gr.remove(deleteObjectItems);
				}
				// edit objectItem, then save all object item that change and add new object Items
				editObjectItems.addAll(addObjectItems);
				gr.save(editObjectItems);

				//remove all alert containers that are removed by edit request
				if (!deleteContainerItems.isEmpty()) {
					gr.remove(deleteContainerItems);
				}

				// save excluded vids
				saveAlertTemplateExcludeVid(request.getExcludedVid(), alertTemplate.getId(), dateTime);

				// For example, dropping a monitored ESX container and one object from a HOST
				// template passes both vids here, limited to this template's id.
				if (!deleteResourceVids.isEmpty()) {
					alertHistoryDao.deleteAlertHistory(alertTemplate.getId(), deleteResourceVids);
				}

				//raise alert template changed event
				alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateSavedEvent(alertTemplate.getId(), CommonConstants.HvType.VMWARE));
			});
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * This function returns the list of edit AlertRule items
	 * @param request the edit request
	 * @param alertTemplate the updated alert template
	 * @param dateTime the current date
	 * @return the list of edit alert rule
	 */
	private List<AlertRule> processAlertRule(SaveAlertTemplateRequest request, AlertTemplate alertTemplate, DateTime dateTime) {
		List<AlertRule> alertRules = alertTemplate.getRules();
		Map<Long, AlertRuleDto> alertRuleDtoMap = new HashMap<>(2);
		List<AlertRule> deleteAlertRules = new ArrayList<>();
		List<AlertRule> editAlertRules = new ArrayList<>();
		List<AlertRule> addNewAlertRules = new ArrayList<>();
		//create alertRuleDtoMap
		for (AlertRuleDto alertRuleDto : request.getRules()) {
			// A null id marks a rule added in the editor. It is built like in create and keeps no
			// link to any stored rule.
			if (alertRuleDto.getId() == null) {
				AlertRule alertRule = new AlertRule()
						.setCondition(DtoHelperService.convertTo(AlertRule.CONDITION_TYPE.class, alertRuleDto.getCondition()))
						.setConditionTimeUnit(DtoHelperService.convertTo(AlertRule.CONDITION_TIME_UNIT.class, alertRuleDto.getConditionTimeUnit()))
						.setConditionVal(alertRuleDto.getConditionVal())
						.setCounterType(DtoHelperService.convertTo(VmwareMntConstants.METRIC.class, alertRuleDto.getCounterType()))
						.setMetricUnit(DtoHelperService.convertTo(AlertRule.METRIC_UNIT.class, alertRuleDto.getMetricUnit()))
						.setActive(alertRuleDto.getActive())
						.setAdded(dateTime)
						.setUpdated(dateTime);
				// use a fixed condition time for VM latest snapshot age alert rule
				if(VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_AGE.equals(alertRuleDto.getCounterType())){
					alertRule.setConditionTime(MILLISECONDS_20);
				}else{
					alertRule.setConditionTime(alertRuleDto.getConditionTime());
				}
				addNewAlertRules.add(alertRule);
			} else {
				// A DTO id that matches no stored rule is never read back from this map, so that
				// DTO is dropped.
				alertRuleDtoMap.put(alertRuleDto.getId(), alertRuleDto);
			}
		}
		//remove all alert rules that are removed by edit request
		for (AlertRule rule : alertRules) {
			AlertRuleDto ruleDto = alertRuleDtoMap.get(rule.getId());
			// For example, with stored rules 1 and 2 and DTOs {id 2, id null}, rule 1 is deleted,
			// rule 2 is updated, and one new rule is appended.
			if (ruleDto == null) {
				deleteAlertRules.add(rule);
			} else {
				//update alert rules that are edited by edit request
				rule
						.setCondition(DtoHelperService.convertTo(AlertRule.CONDITION_TYPE.class, ruleDto.getCondition()))
						.setConditionTimeUnit(DtoHelperService.convertTo(AlertRule.CONDITION_TIME_UNIT.class, ruleDto.getConditionTimeUnit()))
						.setConditionVal(ruleDto.getConditionVal())
						.setCounterType(DtoHelperService.convertTo(VmwareMntConstants.METRIC.class, ruleDto.getCounterType()))
						.setMetricUnit(DtoHelperService.convertTo(AlertRule.METRIC_UNIT.class, ruleDto.getMetricUnit()))
						.setActive(ruleDto.getActive())
						.setUpdated(dateTime);

				// use a fixed condition time for VM latest snapshot age alert rule
				if(VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_AGE.equals(ruleDto.getCounterType())){
					rule.setConditionTime(MILLISECONDS_20);
				}else{
					rule.setConditionTime(ruleDto.getConditionTime());
				}

				editAlertRules.add(rule);
			}
		}

		//add new alert rules
		editAlertRules.addAll(addNewAlertRules);

		if (!deleteAlertRules.isEmpty()) {
			// Removed rules are deleted here, before the caller saves the template with the new
			// rule list.
			gr.remove(deleteAlertRules);
		}

		return editAlertRules;
	}

	/**
	 * Delete and add new alert exclude vid when create/edit alert template
	 * @param excludedVids inventory items user want exclude from alert
	 * @param alertTemplateId alert template id we want to save
	 * @param datetime date-time
	 */
	private void saveAlertTemplateExcludeVid(String[] excludedVids, Long alertTemplateId, DateTime datetime) {
		List<AlertExcludedVid> alertExcludedVids = gr.getMultipleByAttribute(AlertExcludedVid.class, null, new Object[] {"alertId", alertTemplateId});

		//delete old alert excluded vids
		if (alertExcludedVids != null && !alertExcludedVids.isEmpty()) {
			gr.remove(alertExcludedVids);
		}

		// Converts the array to a list so that null and empty input take the same no-save path
		// below.
		List<String> excludedVidList = excludedVids == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
		//save new alert excluded vids
		if (excludedVidList.size() > 0) {
			alertExcludedVids = new ArrayList<>(excludedVidList.size());

			for (String vid : excludedVidList) {
				alertExcludedVids.add(new AlertExcludedVid()
						.setAlertId(alertTemplateId)
						.setExcludedVid(vid)
						.setAdded(datetime));
			}

			gr.save(alertExcludedVids);
		}
	}

	/**
	 * Plain lookup by numeric id, with any failure wrapped in the service exception.
	 */
	public AlertTemplate getById(Long id) throws VmwareAlertTemplateServiceException {
		try {
			return gr.get(AlertTemplate.class, id);
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Resolves any inventory vid to its entity through InventoryUtils.get, for example the source
	 * item of a container or object.
	 */
	public Identifiable getAlertTemplateSource(String sourceVid) throws VmwareAlertTemplateServiceException {
		try {
			return InventoryUtils.get(gr, sourceVid);
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Resolves a template vid through InventoryUtils.getExisting and returns the result typed as
	 * AlertTemplate.
	 */
	public AlertTemplate getByVid(String vid) throws VmwareAlertTemplateServiceException {
		try {
			return InventoryUtils.getExisting(gr, vid);
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}
}
