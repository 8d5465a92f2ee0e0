/*
 * Builds a chart of at most seven daily buckets of transfer observations, keyed by the epoch
 * millis of local midnight in the client's time zone. A caller creates one CalculationContext
 * holding two caller-supplied maps, one for summed data and one for mean speed, and passes it to
 * aggregate, possibly many times. The first call, while the day count is zero, seeds the maps from
 * the last seven observations of the list; later calls merge into existing days, add new days
 * while fewer than seven exist, or evict the oldest day when a newer one arrives. Both maps always
 * receive and lose the same keys together.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GroupChartCalculationService {
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * State carried between aggregate calls; the maps are mutated in place, so the caller sees the
     * chart through the same references it passed in.
     */
    public static class CalculationContext {
        private Map<Long, ObservationDto> replicatedData;
        private Map<Long, ObservationDto> replicationSpeed;
        private DateTimeZone clientRawTimezone;
        private DateTime oldestDateTz;
        /**
         * Millis of oldestDateTz, used as the map key when evicting; it is written only by
         * setOldestDateTz, so the two fields stay in step.
         */
        private Long oldestDateStr;
        /**
         * Counts distinct day keys, not observations: several observations on one local day add
         * just one.
         */
        private int itemCount;

        public CalculationContext(Map<Long, ObservationDto> replicatedData, Map<Long, ObservationDto> replicationSpeed, DateTimeZone clientRawTimezone) {
            this.replicatedData = replicatedData;
            this.replicationSpeed = replicationSpeed;
            this.clientRawTimezone = clientRawTimezone;
            this.itemCount = 0;
            this.oldestDateTz = null;
            this.oldestDateStr = null;
        }

        public DateTimeZone getClientRawTimezone() {
            return clientRawTimezone;
        }

        public void incItemCount() {
            itemCount++;
        }

        public Map<Long, ObservationDto> getReplicatedData() {
            return replicatedData;
        }

        public Map<Long, ObservationDto> getReplicationSpeed() {
            return replicationSpeed;
        }

        public int getItemCount() {
            return itemCount;
        }

        public org.joda.time.DateTime getOldestDateTz() {
            return oldestDateTz;
        }

        public void setOldestDateTz(DateTime oldestDateTz) {
            this.oldestDateTz = oldestDateTz;
            // A null argument fails here on getMillis, so callers only pass a computed day.
            this.oldestDateStr = oldestDateTz.getMillis();
        }

        public Long getOldestDateStr() {
            return oldestDateStr;
        }
    }

    /**
     * This method aggregates JobObservation values into ObservationDto objects
     * for each day (processedData), processSpeed (processSpeed).
     *
     * If calculating the aggregated data first time for a client, then method fills the processedData and processSpeed maps
     * with the last 7 observations.
     *
     * If processedData and processSpeed already contains some items,
     * then method creates an entry if the date is not already in the data structure and all the values
     * are initialized with the current values. Else if the date is already in the structure, then the new value is
     * aggregated and the average speed is calculated with one values and the new weight. Moreover, it also removes
     * the oldest item when adding a new element if the structure is already full. For processSpeed uses individual
     * object to store the average speed for transferredUncompressed and transferred.
     */
    public void aggregate(CalculationContext context, List<JobSummaryObservation> jobObservations) {
        Map<Long, ObservationDto> processedData = context.getReplicatedData();
        Map<Long, ObservationDto> processSpeed = context.getReplicationSpeed();
        if (context.getItemCount() == 0) {
            // Keeps only the last seven list entries: with 10 observations start is 3 and indices
            // 3 to 9 are read; with 5, start is 0 and all are read.
            int start = jobObservations.size() > 7 ? jobObservations.size() - 7 : 0;
            int jobObservationsSize = jobObservations.size();
            for (int i = start; i < jobObservationsSize; i++) {
                JobSummaryObservation obs = jobObservations.get(i);
                // Truncating to local midnight makes every observation from the same client day
                // share one key.
                DateTime targetTz = convertDate(context.getClientRawTimezone(), obs.getTarget());
                Long targetStr = targetTz.getMillis();
                ObservationDto seeded = processedData.get(targetStr);
                // Day already seeded by an earlier entry of this list: data sums grow, event flags
                // are ORed together and the sample count rises.
                if (seeded != null) {
                    seeded.setValue(seeded.getValue() + obs.getDataTransferredUncompressed());
                    seeded.setValue1(seeded.getValue1() + obs.getDataTransferred());
                    seeded.setEvents(seeded.getEvents() | obs.getEvents().intValue());
                    seeded.setSampleCount(seeded.getSampleCount() + 1);
                    seeded = processSpeed.get(targetStr);
                    seeded.setEvents(seeded.getEvents() | obs.getEvents().intValue());
                    // Running mean with weight 1/(n+1): a mean of 100 over 1 sample and a new
                    // speed of 200 gives weight 0.5, so 100*0.5 + 200*0.5 = 150 with count 2; the
                    // result is rounded up and cast to int.
                    double newSpeedWeight = 1.0 / (seeded.getSampleCount() + 1);
                    seeded.setValue((int) Math.ceil(seeded.getValue() * (1 - newSpeedWeight) + obs.getSpeed().longValue() * newSpeedWeight));
                    seeded.setValue1((int) Math.ceil(seeded.getValue1() * (1 - newSpeedWeight) + obs.getSpeed().longValue() * newSpeedWeight));
                    seeded.setSampleCount(seeded.getSampleCount() + 1);
                    continue;
                }
                // Only a new day creates entries, each starting at a sample count of 1, and only
                // this path bumps itemCount.
                processedData.put(targetStr, new ObservationDto(targetTz,
                        obs.getDataTransferredUncompressed().longValue(), obs.getDataTransferred().longValue(), obs.getEvents().intValue(), 1));
                processSpeed.put(targetStr, new ObservationDto(targetTz, obs.getSpeed().longValue(), obs.getEvents().intValue(), 1));
                context.incItemCount();
            }
            // The oldest is searched over the seeded tail only. An empty list
            // leaves it null.
            JobSummaryObservation oldestObservation = findOldest(jobObservations.subList(start, jobObservationsSize));
            // With an empty list the oldest stays null and itemCount stays 0, so the next call
            // seeds again instead of merging.
            if (oldestObservation != null) {
                context.setOldestDateTz(convertDate(context.getClientRawTimezone(), oldestObservation.getTarget()));
            }
        } else {
            for (JobSummaryObservation obs : jobObservations) {
                DateTime targetTz = convertDate(context.getClientRawTimezone(), obs.getTarget());
                Long targetStr = targetTz.getMillis();

                // Once seven days are kept, observations from before the oldest kept day are
                // dropped with no alert.
                if (context.getItemCount() == 7 && (targetTz.isBefore(context.getOldestDateTz()))) {
                    continue;
                }

                // Known day: merged exactly as in seeding, with sums, ORed events and the
                // running-mean speed.
                ObservationDto val = processedData.get(targetStr);
                if (val != null) {
                    val.setValue(val.getValue() + obs.getDataTransferredUncompressed());
                    val.setValue1(val.getValue1() + obs.getDataTransferred());
                    val.setEvents(val.getEvents() | obs.getEvents().intValue());
                    val.setSampleCount(val.getSampleCount() + 1);

                    val = processSpeed.get(targetStr);
                    val.setEvents(val.getEvents() | obs.getEvents().intValue());
                    double newSpeedWeight = 1.0 / (val.getSampleCount() + 1);
                    val.setValue((int) Math.ceil(val.getValue() * (1 - newSpeedWeight) + obs.getSpeed().longValue() * newSpeedWeight));
                    val.setValue1((int) Math.ceil(val.getValue1() * (1 - newSpeedWeight) + obs.getSpeed().longValue() * newSpeedWeight));
                    val.setSampleCount(val.getSampleCount() + 1);
                } else {
                    // Room left: the new day is added and the oldest marker moves back if this day
                    // is earlier.
                    if (context.getItemCount() < 7) {
                        processedData.put(targetStr, new ObservationDto(targetTz,
                                obs.getDataTransferredUncompressed().longValue(), obs.getDataTransferred().longValue(), obs.getEvents().intValue(), 1));
                        processSpeed.put(targetStr, new ObservationDto(targetTz, obs.getSpeed().longValue(), obs.getEvents().intValue(), 1));

                        if (targetTz.isBefore(context.getOldestDateTz())) {
                            context.setOldestDateTz(targetTz);
                        }
                        context.incItemCount();
                    } else {
                        // Full and newer than the oldest day: the oldest bucket leaves both maps
                        // and the new day takes its place.
                        if (targetTz.isAfter(context.getOldestDateTz())) {

                            processedData.remove(context.getOldestDateStr());
                            processSpeed.remove(context.getOldestDateStr());

                            processedData.put(targetStr, new ObservationDto(targetTz,
                                    obs.getDataTransferredUncompressed().longValue(), obs.getDataTransferred().longValue(), obs.getEvents().intValue(), 1));
                            processSpeed.put(targetStr, new ObservationDto(targetTz, obs.getSpeed().longValue(), obs.getEvents().intValue(), 1));
                            // The new day is set as oldest first, then the scan below lowers it to
                            // the true minimum: with days 1 to 7 kept and day 9 arriving, day 1 is
                            // removed, the marker is set to 9 and the scan finds day 2.
                            context.setOldestDateTz(targetTz);

                            for (Long key : processedData.keySet()) {
                                DateTime current = processedData.get(key).getTimestamp();
                                // Compares against the stored millis, which setOldestDateTz
                                // updates inside the loop, so each step keeps the earliest seen so
                                // far.
                                if (current.isBefore(context.getOldestDateStr())) {
                                    context.setOldestDateTz(current);
                                }
                            }

                        } else {
                            // Logs a warning and drops this observation; no map is changed.
                            alerter.l7warn("services.summary.job.chart.not.found");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the observation with the earliest target, or null for an empty list; on equal
     * targets the first one is kept because the test is strict.
     */
    private JobSummaryObservation findOldest(List<JobSummaryObservation> jobObservations) {
        if (jobObservations.isEmpty()) {
            return null;
        }
        JobSummaryObservation oldest = jobObservations.get(0);
        for (JobSummaryObservation jso : jobObservations) {
            if (oldest.getTarget().isAfter(jso.getTarget())) {
                oldest = jso;
            }
        }
        return oldest;
    }

    private DateTime convertDate(DateTimeZone tz, DateTime target) {
        // withZone keeps the instant but shows it in the client zone, then withTime sets local
        // midnight: 02:30 UTC seen from a zone five hours behind is 21:30 of the previous local
        // day, so it becomes that day's midnight.
        return target.withZone(tz).withTime(0, 0, 0, 0);
    }
}
