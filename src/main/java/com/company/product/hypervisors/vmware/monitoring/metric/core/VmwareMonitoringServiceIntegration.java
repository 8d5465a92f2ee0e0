/*
 * Answers the monitoring service for VMware: which containers and objects are monitored, the
 * collected points behind the charts, summary totals, licence overflow and bulk removal. Entities
 * are read through GenericResolver and points through MonitoringCollectedDataDao. Saving, cleanup
 * and the summary reset are delegated to their own operations and service. Most methods catch any
 * Throwable, errors included, and rethrow it as MonitoringServiceIntegrationException. The rest
 * either call only methods that already do so or call nothing.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCleanOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataSaveOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware side of monitoring: what is monitored, the collected points and the summaries, as the monitoring service
 * asks for them.
 */
@Service
public class VmwareMonitoringServiceIntegration implements MonitoringServiceIntegration {

    /**
     * The resolutions looked at, finest first; the first that has points in a period answers for it.
     */
    private static final MonitoringCollectedData.DATA_POINT_TYPE[] RESOLUTIONS = {
            MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY,
            MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK};

    /**
     * The calls to getMultipleByAttribute in this class pass an ordering or null, followed by
     * attribute name and value pairs.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;
    @Autowired
    private VmwareMonitoringDataSaveOperation vmwareMonitoringDataSaveOperation;
    @Autowired
    private VmwareMonitoringDataCleanOperation vmwareMonitoringDataCleanOperation;

    /**
     * Drops the summaries left by items that are no longer monitored, so that the first collection starts clean.
     */
    @Override
    public void startMonitoring() throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringService.resetMonitoringSummary();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public void save(SaveMonitoringRequest saveMonitoringRequest) throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringDataSaveOperation.run(saveMonitoringRequest);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public void cleanupData() throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringDataCleanOperation.run();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime startDate, DateTime endDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        // A point count of 0 means no trimming, so every point in the range is returned.
        return getMonitoringLineChartDto(vid, startDate, endDate, dataPointType, counterType, 0);
    }

    /**
     * With a positive point count, only the latest points up to that count are given.
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime startDate, DateTime endDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int point)
            throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringCollectedData> points = monitoringCollectedDataDao.getCollectedData(vid, dataPointType, counterType, startDate, endDate);
            // Keeps the last point entries, taking the DAO list as oldest first: with 10 points
            // and point 3, indexes 7 to 9 are kept.
            if (point > 0 && points.size() > point) {
                points = points.subList(points.size() - point, points.size());
            }
            MonitoringLineChartResponse response = new MonitoringLineChartResponse();
            for (MonitoringCollectedData data : points) {
                // The three lists grow together, so index i in each one belongs to the same point.
                response.getValues().add(data.getValue());
                response.getValue1s().add(data.getValue1());
                response.getDateTimes().add(data.getCollectedDate());
            }
            // Zero or one point sets the not-enough-data flag.
            return response.setNotEnoughData(points.size() < 2);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The days of the period on which the item has points of the counter.
     */
    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException {
        try {
            // The request's counter is matched by enum name, and a name with no matching
            // COUNTER_TYPE throws and is wrapped.
            MonitoringCollectedData.COUNTER_TYPE counterType = MonitoringCollectedData.COUNTER_TYPE.valueOf(request.getCounterType().name());
            TreeSet<DateTime> days = new TreeSet<>();
            // Every resolution is read and the days are merged, so a day counts if any resolution
            // has a point on it.
            for (MonitoringCollectedData.DATA_POINT_TYPE resolution : RESOLUTIONS) {
                for (MonitoringCollectedData data : monitoringCollectedDataDao.getCollectedData(request.getVid(), resolution, counterType,
                        new DateTime(request.getFromDate()), new DateTime(request.getToDate()))) {
                    // The TreeSet keeps each day once, in ascending order. A day starts at
                    // midnight in the point's own time zone.
                    days.add(data.getCollectedDate().withTimeAtStartOfDay());
                }
            }
            return new ArrayList<>(days);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringCollectedDataCount(String vid, DateTime startDate, DateTime endDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException {
        try {
            // Counts by loading the whole list of points.
            return monitoringCollectedDataDao.getCollectedData(vid, dataPointType, counterType, startDate, endDate).size();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The latest point of the counter, or an unavailable one when the item has none.
     */
    @Override
    public MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringCollectedDataDto> points = monitoringCollectedDataDao.getListCollectedData(vid, dataPointType, counterType, false,
                    DatetimeUtils.getCurrentDatetime());
            // The last entry is taken as the newest. With no entries, an empty DTO marked
            // unavailable is returned.
            return points.isEmpty() ? new MonitoringCollectedDataDto().setAvailable(false) : points.get(points.size() - 1);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException {
        try {
            // Only monitored containers whose source type is the ESX type are included, and their
            // source ids, not their vids, are returned.
            return gr.getMultipleByAttribute(MonitoringContainer.class, null, "isMonitored", true,
                    "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue()).stream().map(MonitoringContainer::getSourceId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<MonitoringObject> getMonitoredObjects(String serverType) throws MonitoringServiceIntegrationException {
        try {
            // serverType is compared with the sourceType attribute exactly as given.
            return gr.getMultipleByAttribute(MonitoringObject.class, null, "isMonitored", true, "sourceType", serverType);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringContainerDto> containers = new ArrayList<>();
            // All containers and objects are listed, monitored or not, each in ascending position
            // order.
            for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, Restriction.asc("position"))) {
                containers.add(new MonitoringContainerDto().setSourceVid(container.getSourceVid()).setPosition(container.getPosition())
                        .setExcludeChildren(container.getExcludeChildren()));
            }
            List<MonitoringObjectDto> objects = new ArrayList<>();
            for (MonitoringObject object : gr.getMultipleByAttribute(MonitoringObject.class, Restriction.asc("position"))) {
                // An object with no parent container carries a null parent vid.
                objects.add(new MonitoringObjectDto().setSourceVid(object.getSourceVid()).setPosition(object.getPosition())
                        .setParentContainerSourceVid(object.getSourceParent() == null ? null : object.getSourceParent().getSourceVid()));
            }
            // The VMware policy rule group flagged for monitoring, if there is one; when there is
            // none, the DTO field is null.
            PolicyRuleGroup policyRuleGroup = gr.getSingleByAttribute(PolicyRuleGroup.class, null, "isMonitoring", true,
                    "hvType", CommonConstants.HvType.VMWARE);
            return new GetMonitoringResponse()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setContainers(containers.toArray(new MonitoringContainerDto[0]))
                    .setObjects(objects.toArray(new MonitoringObjectDto[0]))
                    .setPolicyRuleGroup(policyRuleGroup == null ? null : DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup))
                    .setExcludedVid(gr.getAll(MonitoringExcludedVid.class).stream().map(MonitoringExcludedVid::getExcludedVid).toArray(String[]::new));
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The monitored hosts and virtual machines, which are what the monitoring licence counts.
     */
    @Override
    public List<String> getLicensedItemVids() throws MonitoringServiceIntegrationException {
        // Monitored containers of every source type come first, followed by monitored objects
        // whose source type is VM.
        List<String> vids = new ArrayList<>(getMonitoredContainerVids());
        for (MonitoringObject object : getMonitoredObjects(VmwareConstants.TYPE.VM.getValue())) {
            vids.add(object.getSourceVid());
        }
        return vids;
    }

    @Override
    public int getMonitoringItemCount() throws MonitoringServiceIntegrationException {
        // Objects of every source type are counted here, not only the VM objects that
        // getLicensedItemVids lists.
        return getMonitoredContainerVids().size() + getMonitoredObjectVids().size();
    }

    @Override
    public boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException {
        return getMonitoringItemCount() > 0;
    }

    /**
     * Stands for the monitoring of the item's hosts and objects when there is any, so that the item cannot be removed
     * while it is monitored.
     */
    @Override
    public Identifiable getFakeDependentMonitoringByDi(DiscoveryItem discoveryItem) throws MonitoringServiceIntegrationException {
        try {
            Long diId = discoveryItem.getId();
            // Returns nothing when the discovery item has neither container nor object vids in the
            // collected-data DAO, so no dependency is reported.
            if (monitoringCollectedDataDao.getMonitoringContainerVids(diId).isEmpty() && monitoringCollectedDataDao.getMonitoringObjectVids(diId).isEmpty()) {
                return null;
            }
            // An anonymous Identifiable that carries the discovery item's id and a localized label
            // built from the item's name.
            return new Identifiable() {
                @Override
                public Long getId() {
                    return diId;
                }

                @Override
                public String getName() {
                    return Lang.get("vmware.monitoring.dependent.item", discoveryItem.getName());
                }
            };
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException {
        try {
            return gr.getMultipleByAttribute(MonitoringContainer.class, null, "isMonitored", true).stream()
                    .map(MonitoringContainer::getSourceVid).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException {
        try {
            return gr.getMultipleByAttribute(MonitoringObject.class, null, "isMonitored", true).stream()
                    .map(MonitoringObject::getSourceVid).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public boolean isMonitoringItem(String virtualId) throws MonitoringServiceIntegrationException {
        // Loads the full container list on every call and, only when the vid is not there, the
        // full object list too.
        return getMonitoredContainerVids().contains(virtualId) || getMonitoredObjectVids().contains(virtualId);
    }

    /**
     * The time of the oldest point of the counter at any resolution, or null.
     */
    @Override
    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            // Starts as null, so null is returned when no resolution has any point.
            DateTime first = null;
            for (MonitoringCollectedData.DATA_POINT_TYPE resolution : RESOLUTIONS) {
                // Reads from the epoch to now and takes element 0 as the oldest point of each
                // resolution.
                List<MonitoringCollectedData> points = monitoringCollectedDataDao.getCollectedData(request.getVid(), resolution,
                        request.getCounterType(), new DateTime(0L), DatetimeUtils.getCurrentDatetime());
                // The earliest point across resolutions wins: a day point older than the oldest
                // hour point replaces it.
                if (!points.isEmpty() && (first == null || points.get(0).getCollectedDate().isBefore(first))) {
                    first = points.get(0).getCollectedDate();
                }
            }
            return first;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Stops monitoring the most recently added objects that exceed the licence, and monitors all of them again once
     * nothing exceeds it.
     */
    @Override
    public void processExceedMonitoringItem(String tenantId, Integer count) throws MonitoringServiceIntegrationException {
        try {
            // All flag changes run inside one gr.write call, so they are saved together.
            gr.write(() -> {
                List<MonitoringObject> objects = new ArrayList<>(gr.getAll(MonitoringObject.class));
                // Sorted by ascending id, so the objects with the highest ids lose monitoring
                // first.
                objects.sort(Comparator.comparing(MonitoringObject::getId));
                // A null or negative count means nothing exceeds the licence.
                int exceed = count == null ? 0 : Math.max(0, count);
                for (int i = 0; i < objects.size(); i++) {
                    // With 10 objects and a count of 3, indexes 0 to 6 stay monitored and 7 to 9
                    // are not. A count of 0 monitors all objects, a count of 10 or more monitors
                    // none, and containers are never touched.
                    objects.get(i).setMonitored(i < objects.size() - exceed);
                }
                // Every object is saved, including those whose flag did not change.
                gr.save(objects);
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException {
        try {
            // Removed in one write: objects first, before the containers they point to, then
            // exclusions and summaries. Collected points are left as they are.
            gr.write(() -> {
                gr.remove(gr.getAll(MonitoringObject.class));
                gr.remove(gr.getAll(MonitoringContainer.class));
                gr.remove(gr.getAll(MonitoringExcludedVid.class));
                gr.remove(gr.getAll(MonitoringMetricSummary.class));
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException {
        // Always returns an empty DTO and reads nothing.
        return new MonitoringSummaryDto();
    }

    /**
     * The totals of one kind of summary (its ordinal) over all discovery items: for usage, the items unavailable, in
     * normal use and in high use; for capacity, used, free and total.
     */
    @Override
    public MonitoringDonutChartResponse getInfraDonutChartData(Integer reportId) throws MonitoringServiceIntegrationException {
        // totals[0], totals[1] and totals[2] fill value, value1 and value2 in that order.
        long[] totals = sumSummaries(reportId);
        return new MonitoringDonutChartResponse().setValue(totals[0]).setValue1(totals[1]).setValue2(totals[2]);
    }

    /**
     * Used against total for a capacity summary (its ordinal) over all discovery items.
     */
    @Override
    public HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer infraId) throws MonitoringServiceIntegrationException {
        long[] totals = sumSummaries(infraId);
        // The middle total is skipped: value takes the first sum and value1 the third.
        return new HorizontalBarChartResponse().setValue(totals[0]).setValue1(totals[2]);
    }

    private long[] sumSummaries(Integer type) throws MonitoringServiceIntegrationException {
        try {
            long[] totals = new long[3];
            // The integer is an ordinal index into REPORT_TYPE. A null or out-of-range value
            // throws, and the exception is wrapped.
            MonitoringMetricSummary.REPORT_TYPE reportType = MonitoringMetricSummary.REPORT_TYPE.values()[type];
            for (MonitoringMetricSummary summary : gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", reportType)) {
                // Summed across all summaries of the type: (3, 5, 8) and (1, 2, 3) give (4, 7,
                // 11).
                totals[0] += summary.getValue();
                totals[1] += summary.getValue1();
                totals[2] += summary.getValue2();
            }
            return totals;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }
}
