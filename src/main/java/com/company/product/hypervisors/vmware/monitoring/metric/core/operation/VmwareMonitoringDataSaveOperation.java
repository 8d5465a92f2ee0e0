/*
 * Saves a VMware monitoring configuration request by checking size limits and then, inside one
 * gr.write call, reconciling the stored containers and objects with the request's DTOs: stored
 * items missing from the request are deleted, matching ones are updated, and the rest are created.
 * In policy mode, all containers and their objects are dropped and the single VMware monitoring
 * policy group is created or refreshed, and objects are linked to it. Otherwise, that policy group
 * is removed, containers are reconciled, and the excluded-VID list is replaced. Containers saved
 * in the first phase are looked up by VID when objects are given parents. A completion event and a
 * log with counts and elapsed seconds follow, and any failure is wrapped in
 * VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.events.EventError335;
import com.company.product.services.monitoring.metric.core.events.MonitoringModifiedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Holds only injected collaborators; every working collection is local to run, so concurrent calls
 * share no request state here.
 */
@Component
public class VmwareMonitoringDataSaveOperation {
  @Autowired
  @Qualifier("AlerterMonitoring")
  private Alerter alerter;

  @Autowired
  private GenericResolver gr;

  @Autowired
  private MonitoringService monitoringService;

  /**
   * Supplies discovery-item lookups by VID and the monitoring summary reset done at the end of
   * each save.
   */
  @Autowired
  private VmwareMonitoringService vmwareMonitoringService;

  /**
   * The request's object array is iterated in every mode and its container array outside policy
   * mode; a null array there throws inside the try and surfaces as the wrapped exception.
   */
  public void run(SaveMonitoringRequest request) throws VmwareMonitoringServiceException {
    try {
      // Taken before validation, so the logged duration covers the whole call.
      DateTime dateTime = DatetimeUtils.getCurrentDatetime();
      // A rejected request returns quietly, with no modified event or log; isValid has already
      // raised its own error event.
      if (!isValid(request)) return;

      gr.write(() -> {
        PolicyRuleGroupDto policyRuleGroupDto = request.getPolicyRuleGroup();
        // Keyed by source VID. It stays empty in policy mode, so every object saved in that mode
        // gets a null parent container.
        Map<String, MonitoringContainer> monitoringContainerMap = new HashMap<>(2);
        // Caches discovery items by VID. New containers seed it so objects created under them can
        // reuse the container's item instead of a fresh lookup.
        Map<String, VmwareDiscoveryItem> vmwareDiscoveryItemMap = new HashMap<>(2);

        List<MonitoringContainer> addContainerItems = new ArrayList<>();
        // Stays null outside policy mode, so every saved object there has its policy link cleared.
        PolicyRuleGroup policyRuleGroup = null;
        boolean isPolicyMode = request.isPolicyMode();

        // if policy mode - remove monitoring tree and create new policy
        if (request.isPolicyMode()) {
          // The VMware monitoring policy group is fetched as a single record matching both
          // attributes and is created only when none exists.
          policyRuleGroup = gr.getSingleByAttribute(
              PolicyRuleGroup.class,
              null,
              "isMonitoring", true,
              "hvType", CommonConstants.HvType.VMWARE
          );
          if (policyRuleGroup == null) {
            policyRuleGroup = new PolicyRuleGroup()
                .setHvType(CommonConstants.HvType.VMWARE)
                .setMonitoring(true);
          }
          // Objects pointing at the containers are removed before the containers themselves, so no
          // stored object is left referring to a deleted container.
          List<MonitoringContainer> monitoringContainers = gr.getAll(MonitoringContainer.class);
          if ((monitoringContainers != null) && !monitoringContainers.isEmpty()) {
            gr.removeByAttribute(
                MonitoringObject.class,
                null,
                "sourceParent", monitoringContainers
            );
            gr.remove(monitoringContainers);
          }
          // enrich monitoring with policy info
          DtoHelperService.updatePolicyRuleGroup(policyRuleGroup, policyRuleGroupDto);
          // Saved before the object phase, so new and edited objects reference a persisted group.
          gr.save(policyRuleGroup);
        } else {
          // Leaving policy mode tears down the existing policy group: first its objects, then its
          // rules, then the group itself.
          PolicyRuleGroup existedPolicyRuleGroup = gr.getSingleByAttribute(
              PolicyRuleGroup.class,
              null,
              "isMonitoring", true,
              "hvType", CommonConstants.HvType.VMWARE
          );
          // remove assigned monitoring to policy
          if (existedPolicyRuleGroup != null) {
            List<MonitoringObject> removeMonitoringObjects = gr.getMultipleByAttribute(
                MonitoringObject.class,
                null,
                "policyRuleGroup", existedPolicyRuleGroup
            );
            if (!removeMonitoringObjects.isEmpty()) {
              gr.remove(removeMonitoringObjects);
            }
            gr.remove(existedPolicyRuleGroup.getPolicyRules());
            gr.remove(existedPolicyRuleGroup);
          }
          List<MonitoringContainer> monitoringContainers = gr.getAll(MonitoringContainer.class);
          Map<String, MonitoringContainerDto> mntContainerDtoMap = new HashMap<>(2);
          List<MonitoringContainer> deleteContainerItems = new ArrayList<>();
          List<MonitoringContainer> editContainerItems = new ArrayList<>();

          // If two DTOs share a source VID, the later one wins.
          for (MonitoringContainerDto mntContainerDto : request.getContainers()) {
            mntContainerDtoMap.put(mntContainerDto.getSourceVid(), mntContainerDto);
          }

          // Each stored container ends up either deleted (its VID is absent from the request) or
          // edited and registered in the map for object linking.
          for (MonitoringContainer monitoringContainer : monitoringContainers) {
            MonitoringContainerDto mntDto = mntContainerDtoMap.get(monitoringContainer.getSourceVid());
            if (mntDto == null) {
              deleteContainerItems.add(monitoringContainer);
              continue;
            }
            monitoringContainer
                .setPosition(mntDto.getPosition())
                .setExcludeChildren(mntDto.getExcludeChildren() != null ? mntDto.getExcludeChildren() : false);
            editContainerItems.add(monitoringContainer);
            monitoringContainerMap.put(monitoringContainer.getSourceVid(), monitoringContainer);
          }

          // Only DTOs whose VID matched no stored container reach the creation branch, so edited
          // containers are not duplicated.
          for (MonitoringContainerDto mntContainerDto : request.getContainers()) {
            MonitoringContainer mntContainer = monitoringContainerMap.get(mntContainerDto.getSourceVid());
            if (mntContainer == null) {
              // fromVid splits the VID into a type name and numeric id; an unknown type name makes
              // valueOf throw, which aborts the whole save.
              Pair<String, Long> typeId = InventoryTypeService.fromVid(mntContainerDto.getSourceVid());

              VmwareConstants.TYPE sourceNodeType = VmwareConstants.TYPE.valueOf(typeId.getOne());

              // Datastore-DC containers skip the discovery lookup and are never monitored. Other
              // types get a discovery id when one is found and are monitored only if they are ESX
              // hosts; for example, a new ESX container is saved with monitored set to true.
              if (!sourceNodeType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
                Long discoveryItemId = null;

                VmwareDiscoveryItem discoveryItem =
                    vmwareMonitoringService.getVmwareDiscoveryItem(mntContainerDto.getSourceVid());
                if (discoveryItem != null) {
                  vmwareDiscoveryItemMap.put(mntContainerDto.getSourceVid(), discoveryItem);
                  discoveryItemId = discoveryItem.getId();
                }
                mntContainer = new MonitoringContainer()
                    .setSourceId(typeId.getTwo())
                    .setSourceVid(mntContainerDto.getSourceVid())
                    .setPosition(mntContainerDto.getPosition())
                    .setSourceType(sourceNodeType.getValue())
                    .setMonitored(sourceNodeType.equals(VmwareConstants.TYPE.VMWARE_ESX))
                    .setDiscoveryItemId(discoveryItemId)
                    .setExcludeChildren(mntContainerDto.getExcludeChildren() != null ? mntContainerDto.getExcludeChildren() : false);
                addContainerItems.add(mntContainer);

              } else {
                mntContainer = new MonitoringContainer()
                    .setSourceId(typeId.getTwo())
                    .setSourceVid(mntContainerDto.getSourceVid())
                    .setPosition(mntContainerDto.getPosition())
                    .setSourceType(sourceNodeType.getValue())
                    .setMonitored(false)
                    .setExcludeChildren(mntContainerDto.getExcludeChildren() != null ? mntContainerDto.getExcludeChildren() : false);
                addContainerItems.add(mntContainer);
              }
            }
          }
          // Deleted containers lose their objects first, mirroring the order used in policy mode.
          if (!deleteContainerItems.isEmpty()) {
            gr.removeByAttribute(
                MonitoringObject.class, // container has links to objects
                null,
                "sourceParent", deleteContainerItems
            );
            gr.remove(gr.reattach(deleteContainerItems));
          }
          // Edits and additions are saved together, and the returned instances replace the map
          // entries so objects below link to the saved containers.
          editContainerItems.addAll(addContainerItems);
          editContainerItems = gr.save(editContainerItems);
          for (MonitoringContainer monitoringContainer : editContainerItems) {
            monitoringContainerMap.put(monitoringContainer.getSourceVid(), monitoringContainer);
          }
        }

        // save objects
        List<MonitoringObject> monitoringObjects = gr.getAll(MonitoringObject.class);
        Map<String, MonitoringObjectDto> mntObjectDtoMap = new HashMap<>(2);
        Map<String, MonitoringObject> mntObjectMap = new HashMap<>(2);
        List<MonitoringObject> deleteObjectItems = new ArrayList<>();
        List<MonitoringObject> editObjectItems = new ArrayList<>();
        List<MonitoringObject> addObjectItems = new ArrayList<>();

        for (MonitoringObjectDto mntObjectDto : request.getObjects()) {
          mntObjectDtoMap.put(mntObjectDto.getSourceVid(), mntObjectDto);
        }
        // A matched object is re-parented through the map; if its parent VID names no container,
        // its parent becomes null.
        for (MonitoringObject monitoringObject : monitoringObjects) {
          MonitoringObjectDto mntDto = mntObjectDtoMap.get(monitoringObject.getSourceVid());
          if (mntDto == null) {
            deleteObjectItems.add(monitoringObject);
            continue;
          }
          MonitoringContainer container = monitoringContainerMap.get(mntDto.getParentContainerSourceVid());
          monitoringObject.setPosition(mntDto.getPosition()).setSourceParent(container).setPolicyRuleGroup(policyRuleGroup);
          editObjectItems.add(monitoringObject);
          mntObjectMap.put(monitoringObject.getSourceVid(), monitoringObject);
        }
        for (MonitoringObjectDto mntObjectDto : request.getObjects()) {
          MonitoringObject mntObject = mntObjectMap.get(mntObjectDto.getSourceVid());
          if (mntObject == null) {
            Pair<String, Long> typeId = InventoryTypeService.fromVid(mntObjectDto.getSourceVid());
            VmwareConstants.TYPE sourceNodeType = VmwareConstants.TYPE.valueOf(typeId.getOne());
            MonitoringContainer container = monitoringContainerMap.get(mntObjectDto.getParentContainerSourceVid());

            VmwareDiscoveryItem discoveryItem = null;
            // With no parent, the object's own VID is looked up. With a parent, the parent's
            // cached item is reused, which only exists for containers created in this call;
            // otherwise the lookup falls back to the object's own VID.
            if (container == null) {
              discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(mntObjectDto.getSourceVid());
            } else {
              discoveryItem = vmwareDiscoveryItemMap.get(container.getSourceVid());
              if (discoveryItem == null) {
                discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(mntObjectDto.getSourceVid());
              }
            }
            // Recorded under the object's own VID; a lookup that returns null leaves the discovery
            // id empty.
            if (discoveryItem != null) {
              vmwareDiscoveryItemMap.put(mntObjectDto.getSourceVid(), discoveryItem);
            }

            mntObject = new MonitoringObject()
                .setSourceId(typeId.getTwo())
                .setSourceVid(mntObjectDto.getSourceVid())
                .setPosition(mntObjectDto.getPosition())
                .setSourceType(sourceNodeType.getValue())
                .setSourceParent(container)
                .setDiscoveryItemId(discoveryItem != null ? discoveryItem.getId() : null)
                .setPolicyRuleGroup(policyRuleGroup)
                .setMonitored(true)
                .setTemplate(false);
            addObjectItems.add(mntObject);
          }
        }
        // Stale objects are removed before the combined save of edited and new objects.
        if (!deleteObjectItems.isEmpty()) {
          gr.remove(deleteObjectItems);
        }
        editObjectItems.addAll(addObjectItems);
        gr.save(editObjectItems);

        // Stored exclusions are replaced only outside policy mode and are left untouched in policy
        // mode.
        if (!isPolicyMode) {
          saveMonitoringExcludeVid(request.getExcludedVid());
        }

        vmwareMonitoringService.resetMonitoringSummary();
      });

      // Reached only when the write returned without throwing, so a failed save emits no modified
      // event.
      alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringModifiedEvent());
      // Null arrays are reported as 0. The duration is in whole seconds, truncated: a start at
      // 12:00:00.900 and an end at 12:00:02.100 log 1.
      alerter.l7info(
          "monitoring.service.data.save.finished",
          request.getObjects() != null ? request.getObjects().length : 0,
          request.getContainers() != null ? request.getContainers().length : 0,
          (request.getPolicyRuleGroup() != null && request.getPolicyRuleGroup().getPolicyRules() != null) ? request.getPolicyRuleGroup().getPolicyRules().length : 0,
          Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime()).getSeconds()
      );
    } catch (Throwable t) {
      // Catches every Throwable, including runtime errors from VID parsing and lookups, and
      // rethrows it as the checked service exception.
      throw new VmwareMonitoringServiceException(t);
    }
  }

  /**
   * VMs and datastores are counted among objects in both modes, but ESX hosts are counted among
   * containers only outside policy mode, so the host limit never applies in policy mode. Limits
   * are strict: 1000 VMs pass, 1001 fail. For example, 1001 VMs with 150 hosts reports VMS,
   * because the VM check comes first.
   */
  private boolean isValid(SaveMonitoringRequest request) {
    int vmCount = 0;
    int dataStoreCount = 0;
    int hostCount = 0;

    for (MonitoringObjectDto monitoringObjectDto : request.getObjects()) {
      Pair<String, Long> typeId = InventoryTypeService.fromVid(monitoringObjectDto.getSourceVid());
      VmwareConstants.TYPE sourceNodeType = VmwareConstants.TYPE.valueOf(typeId.getOne());
      if (VmwareConstants.TYPE.VM.equals(sourceNodeType)) {
        vmCount++;
      } else if (VmwareConstants.TYPE.VMWARE_DATASTORE.equals(sourceNodeType)) {
        dataStoreCount++;
      }
    }
    if (!request.isPolicyMode()) {
      for (MonitoringContainerDto monitoringContainerDto : request.getContainers()) {
        Pair<String, Long> typeId = InventoryTypeService.fromVid(monitoringContainerDto.getSourceVid());
        VmwareConstants.TYPE sourceNodeType = VmwareConstants.TYPE.valueOf(typeId.getOne());
        if (VmwareConstants.TYPE.VMWARE_ESX.equals(sourceNodeType)) {
          hostCount++;
        }
      }
    }

    // the first exceeded limit decides the reported type
    EventError335.NAME_TYPE typeName = null;
    if (vmCount > 1000) {
      typeName = EventError335.NAME_TYPE.VMS;
    } else if (hostCount > 100) {
      typeName = EventError335.NAME_TYPE.HOSTS;
    } else if (dataStoreCount > 200) {
      typeName = EventError335.NAME_TYPE.DATASTORES;
    }
    if (typeName != null) {
      // The error event is raised here so the caller can simply return; run then performs no write
      // at all.
      monitoringService.resetAndGenerateEventError335(typeName);
      return false;
    }
    return true;
  }

  /**
   * Replaces all exclusions wholesale: every stored row is removed, then one row is saved per
   * given VID. A null or empty array leaves none stored, and duplicate VIDs become separate rows.
   */
  private void saveMonitoringExcludeVid(String[] excludedVids) {
    List<MonitoringExcludedVid> monitoringExcludedVids = gr.getAll(MonitoringExcludedVid.class);
    if (monitoringExcludedVids != null && !monitoringExcludedVids.isEmpty()) {
      gr.remove(monitoringExcludedVids);
    }
    // A null array becomes an empty list; otherwise the array is converted with
    // CollectionUtils.arlm.
    List<String> excludedVidList = excludedVids == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
    if (excludedVidList.size() > 0) {
      monitoringExcludedVids = new ArrayList<>(excludedVidList.size());
      for (String vid : excludedVidList) {
        monitoringExcludedVids.add(new MonitoringExcludedVid().setExcludedVid(vid));
      }
      gr.save(monitoringExcludedVids);
    }
  }
}
