/*
 * Rolls stored monitoring points into coarser ones in two stages for one discovery item.
 * aggregateData receives newly collected records. For each record whose aggregate counter is DAY -
 * 1, it loads the ONE_HOUR points of that source and counter, cuts them into runs by time gap,
 * averages each run into a ONE_DAY record, flags the loaded points and saves the new records. The
 * saved ONE_DAY records then pass through the same steps, triggered by counter WEEK - 1, to
 * produce ONE_WEEK records. The order is fixed: the week stage sees only the day records that the
 * day stage has just saved and returned.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE;
import static com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE;

@Service
public class VmwareMonitoringDataAggregateService {

    public static final int HOUR = 3;
    /**
     * A record starts day aggregation when its counter equals DAY - 1, which is 9, and week
     * aggregation when it equals WEEK - 1, which is 5. Day records get counters 0..5, so a day
     * record whose run starts in minutes 50..59 has counter 5 and triggers the week stage.
     */
    public static final int DAY = 10;
    public static final int WEEK = 6;

    /**
     * Used only for l7info progress messages, each prefixed with the discovery item.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Persists new aggregates; in the day stage its return value replaces the local list, so the
     * week stage gets the saved instances.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Reads stored points by source, point type and counter, and sets their aggregated flag
     * afterwards.
     */
    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    /**
     * Aggregate collected data to DPT - ONE_DAY and - ONE_WEEK
     *
     * @param discoveryItem  discovery item
     * @param collectedData collected data
     */
    public void aggregateData(VmwareDiscoveryItem discoveryItem, List<MonitoringCollectedData> collectedData) {
        // With a null or empty input, neither stage runs and nothing is loaded or saved.
        if (CollectionUtils.isNullOrEmpty(collectedData)) {
            alerter.l7info(Options.prefixedBy(discoveryItem),"monitoring.service.data.aggregate.nodata");
            return;
        }

        // Start time is kept only to log the elapsed milliseconds at the end.
        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(discoveryItem),"monitoring.service.data.aggregate.start");

        // If no record has counter 9, this returns an empty list and the week stage logs its own
        // nodata message and returns.
        List<MonitoringCollectedData> aggregatedList = aggregateDayData(discoveryItem, collectedData);
        // The returned week list is not used here; the week records are already saved inside the
        // call.
        aggregateWeekData(discoveryItem, aggregatedList);

        alerter.l7info(Options.prefixedBy(discoveryItem),"monitoring.service.data.aggregate.finished",
                (DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()));
    }

    /* *********************** PRIVATE SECTION *********************** */
    /**
     * Aggregate data from ONE_HOUR to DPT - ONE_DAY
     *
     * @param di  discovery item
     * @param monitoredItems monitored items
     * @return list of monitoring collected data
     */
    private List<MonitoringCollectedData> aggregateDayData(VmwareDiscoveryItem di, List<MonitoringCollectedData> monitoredItems) {

        if (CollectionUtils.isNullOrEmpty(monitoredItems)) {
            alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.day.nodata");
            return Collections.emptyList();
        }

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.day.start", monitoredItems.size());

        // create list of data
        List<MonitoringCollectedData> aggregatedData = new ArrayList<>(1);

        // first step - get data from DB
        for (MonitoringCollectedData monitoringCollectedData : monitoredItems) {

            // Only records with counter exactly 9 start a run; all other records in the list are
            // skipped.
            if (monitoringCollectedData.getAggregateCounter().equals(DAY - 1)) {

                // The gap test below compares each point with the next one in this list, so the
                // grouping depends on the order the DAO returns.
                List<MonitoringCollectedDataDto> oneHourItems = monitoringCollectedDataDao.getListCollectedData(
                        monitoringCollectedData.getSourceVid(),
                        DATA_POINT_TYPE.ONE_HOUR,
                        monitoringCollectedData.getCounterType(),
                        false,
                        monitoringCollectedData.getCollectedDate());
                // disk and memory usage averages carry an extra value
                boolean haveExtraValue = DISK_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType()) ||
                        MEMORY_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType());
                // got data
                Double totalMetricValue = 0.0;
                // When there is no extra value, this stays null and is never unboxed, because
                // every use is guarded by haveExtraValue.
                Long totalExtraValue = haveExtraValue ? 0L: null;
                int size = 0;
                DateTime collectedDate = null;
                boolean newStep = true;
                for (int i = 0; i < oneHourItems.size(); i++) {
                    MonitoringCollectedDataDto oneHourItem = oneHourItems.get(i);

                    // The first point of a run sets the run start to its own date minus its
                    // counter in minutes. For example, a point at 10:27 with counter 7 gives a run
                    // start of 10:20.
                    if (newStep) {
                        collectedDate = oneHourItem.getCollectedDate().plusMinutes(
                                -oneHourItem.getAggregateCounter());
                        // Totals are reset from the first point, not added to, so nothing carries
                        // over from the previous run.
                        totalMetricValue = oneHourItem.getValue();
                        size = 1;
                        if (haveExtraValue) {
                            totalExtraValue = oneHourItem.getValue1();
                        }
                        // start aggregate
                        newStep = false;
                    } else {
                        // add
                        totalMetricValue += oneHourItem.getValue();
                        size++;
                        if (haveExtraValue) {
                            totalExtraValue += oneHourItem.getValue1();
                        }
                    }

                    // get one more item
                    MonitoringCollectedDataDto nextDto = null;
                    // The last point has no successor, so differ stays 0 and only the index test
                    // closes the run.
                    if (i + 1 < oneHourItems.size()) {
                        nextDto = oneHourItems.get(i + 1);
                    }
                    long differ = 0L;
                    if (nextDto != null) {
                        // set millis to zero to round
                        differ = (Math.round((nextDto.getCollectedDate().getMillis() -
                                collectedDate.getMillis() + 60000) / 1000) * 1000);
                    }

                    // stop aggregate if more than 10 min or it is last item in list
                    if (differ > 600000 || i == oneHourItems.size() - 1) {
                        // The value is the run mean rounded to two decimals: values 12.345 and
                        // 13.0 give 2534.5 / 2 = 1267.25, which rounds to 1267 and becomes 12.67.
                        // The extra value is the mean rounded to a whole number, so 5 and 6 give
                        // 6.
                        MonitoringCollectedData newCollectedData = convertToMonitoringCollectedDataForDay(
                                monitoringCollectedData.getSourceVid(),
                                collectedDate,
                                monitoringCollectedData.getCounterType(),
                                Math.round(totalMetricValue * 100 / (double) size) / 100.0,
                                haveExtraValue ? Math.round((double)totalExtraValue / (double) size) : null);
                        aggregatedData.add(newCollectedData);
                        // The next point, if any, opens a fresh run with a fresh start time.
                        newStep = true;
                    }
                }
                // update state
                Long[] ids = oneHourItems.stream().map(MonitoringCollectedDataDto::getId).toArray(Long[]::new);
                monitoringCollectedDataDao.updateAggregatedDataState(ids, true);
            }
        }

        // This is logged before the save, so the elapsed time does not include it.
        alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.day.finished", aggregatedData.size(),
                (DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()));

        if (!aggregatedData.isEmpty()) {
            // Only non-empty lists are saved, and the list returned by gr.save is what the caller
            // receives.
            aggregatedData = gr.save(aggregatedData);
        }
        return aggregatedData;
    }

    /**
     * Builds an unsaved ONE_DAY record, marked as not yet aggregated and stamped with the current
     * time as its creation time.
     */
    private MonitoringCollectedData convertToMonitoringCollectedDataForDay(
            String sourceVid,
            DateTime collectedDate,
            COUNTER_TYPE counterType,
            Double value,
            Long value1) {

        // get minute, divide by 10 and take modulo 6, giving 0..5
        int aggregateCounter = (collectedDate.getMinuteOfHour() / 10) % 6;

        // For example, a run starting at 10:20 gets counter 2, and one starting at 10:50 gets 5,
        // the value that makes the week stage pick it up.
        return new MonitoringCollectedData()
                .setValue(value)
                .setSourceVid(sourceVid)
                .setCollectedDate(collectedDate)
                .setDataPointType(DATA_POINT_TYPE.ONE_DAY)
                .setCounterType(counterType)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregateCounter(aggregateCounter)
                .setAggregated(false)
                .setValue1(value1);
    }

    /**
     * Mirrors aggregateDayData one level up. It reads ONE_DAY points and writes ONE_WEEK records,
     * counts in 10-minute units, and closes runs at a gap of about an hour.
     */
    private List<MonitoringCollectedData> aggregateWeekData(VmwareDiscoveryItem di, List<MonitoringCollectedData> monitoredItems) {

        if (CollectionUtils.isNullOrEmpty(monitoredItems)) {
            alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.week.nodata");
            return Collections.emptyList();
        }

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.week.start", monitoredItems.size());

        // create list of data
        List<MonitoringCollectedData> aggregatedData = new ArrayList<>(1);

        // first step - get data from DB
        for (MonitoringCollectedData monitoringCollectedData : monitoredItems) {

            // The input here is the saved day records, so only those with counter 5 load their
            // source's day points.
            if (monitoringCollectedData.getAggregateCounter().equals(WEEK - 1)) {

                List<MonitoringCollectedDataDto> oneDayItems = monitoringCollectedDataDao.getListCollectedData(
                        monitoringCollectedData.getSourceVid(),
                        DATA_POINT_TYPE.ONE_DAY,
                        monitoringCollectedData.getCounterType(),
                        false,
                        monitoringCollectedData.getCollectedDate());
                // disk and memory usage averages carry an extra value
                boolean haveExtraValue = DISK_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType()) ||
                        MEMORY_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType());
                // got data
                Double totalMetricValue = 0.0;
                Long totalExtraValue = haveExtraValue? 0L : null;
                int size = 0;
                DateTime collectedDate = null;
                boolean newStep = true;
                for (int i = 0; i < oneDayItems.size(); i++) {
                    MonitoringCollectedDataDto oneDayItem = oneDayItems.get(i);

                    if (newStep) {
                        // The counter counts 10-minute slots here, so a day point at 10:50 with
                        // counter 5 gives a run start of 10:00.
                        collectedDate = oneDayItem.getCollectedDate().plusMinutes(
                                -oneDayItem.getAggregateCounter() * 10);
                        totalMetricValue = oneDayItem.getValue();
                        size = 1;
                        if (haveExtraValue) {
                            totalExtraValue = oneDayItem.getValue1();
                        }
                        // start aggregate
                        newStep = false;
                    } else {
                        // add
                        totalMetricValue += oneDayItem.getValue();
                        size++;
                        if (haveExtraValue) {
                            totalExtraValue += oneDayItem.getValue1();
                        }
                    }

                    // get one more item
                    MonitoringCollectedDataDto nextDto = null;
                    if (i + 1 < oneDayItems.size()) {
                        nextDto = oneDayItems.get(i + 1);
                    }
                    long differ = 0;
                    if (nextDto != null) {
                        // round to 10 seconds
                        differ = (Math.round((nextDto.getCollectedDate().getMillis() -
                                collectedDate.getMillis() + 600000) / 10000) * 10000);
                    }
                    // stop aggregate if more than 1 hour or it is last item in list
                    if (differ > 3600000 || i == oneDayItems.size() - 1) {
                        // Same rounding as the day stage: two decimals for the value and a whole
                        // number for the extra value.
                        MonitoringCollectedData newCollectedData = convertToMonitoringCollectedDataForWeek(
                                monitoringCollectedData.getSourceVid(),
                                collectedDate,
                                monitoringCollectedData.getCounterType(),
                                Math.round(totalMetricValue * 100 / (double) size) / 100.0,
                                haveExtraValue ? Math.round((double)totalExtraValue / (double) size) : null);
                        aggregatedData.add(newCollectedData);
                        newStep = true;
                    }
                }
                // update state
                Long[] ids = oneDayItems.stream().map(MonitoringCollectedDataDto::getId).toArray(Long[]::new);
                // As in the day stage, all loaded day points are flagged, including those of the
                // final run.
                monitoringCollectedDataDao.updateAggregatedDataState(ids, true);
            }
        }

        if (!aggregatedData.isEmpty()) {
           // Unlike the day stage, the result of gr.save is not kept, so the returned list holds
           // the objects built here. The save happens before the log, so the logged time includes
           // it.
           gr.save(aggregatedData);
        }

        alerter.l7info(Options.prefixedBy(di),"monitoring.service.data.aggregate.week.finished", aggregatedData.size(),
                (DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()));

        return aggregatedData;
    }

    private MonitoringCollectedData convertToMonitoringCollectedDataForWeek(
            String sourceVid,
            DateTime collectedDate,
            COUNTER_TYPE counterType,
            Double value,
            Long value1) {

        // Unlike day records, no aggregate counter is set here, so week records keep whatever
        // default MonitoringCollectedData gives.
        return new MonitoringCollectedData()
                .setValue(value)
                .setSourceVid(sourceVid)
                .setCollectedDate(collectedDate)
                .setDataPointType(DATA_POINT_TYPE.ONE_WEEK)
                .setCounterType(counterType)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregated(false)
                .setValue1(value1);
    }
}
