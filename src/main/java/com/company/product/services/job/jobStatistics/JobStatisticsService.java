/*
 * Updates a job's statistics in one write transaction per run: it reattaches the job, creates its
 * statistics and observation lists when missing, bumps the run count and times, then appends a run
 * observation and merges that run into the observation of its start day. Step states become event
 * bit flags, missing figures become zero, and both observation lists are cut to MAX_OBSERVATIONS
 * entries by dropping from the front. Any failure reaches the caller as
 * JobStatisticsServiceException.
 */
package com.company.product.services.job.jobStatistics;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.jobStatistics.model.JobDataCopyReport;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the per-job run statistics: the run count, the last attempt and finish times, one
 * observation per run and one per day. The summary charts show the newest of them.
 */
@Service
public class JobStatisticsService {

    /**
     * Number of run and daily observations kept per job; older ones are removed.
     */
    static final int MAX_OBSERVATIONS = 10;

    @Autowired
    private GenericResolver gr;

    /**
     * Records one finished run. Failed or stopped steps mark the observations with the matching
     * event flags.
     */
    public void addJobRunInfo(AddJobRunInfoRequest request) throws JobStatisticsServiceException {
        try {
            gr.write(() -> {
                // Reattached so that the changes below are tracked by the current session.
                Job job = gr.reattach(request.getJob());
                JobStatistics statistics = getOrCreateStatistics(job);
                // A missing finish time is taken as now.
                DateTime finished = request.getFinished() != null ? request.getFinished() : DatetimeUtils.getCurrentDatetime();
                // The scheduled flag goes with both the attempt time and the finish time.
                statistics.incRunCount()
                        .setLastRunAttempt(request.getStarted(), request.isScheduledRun())
                        .setLastRunFinish(finished, request.isScheduledRun())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());

                int events = toEvents(request.getStepStates());
                // An explicit duration wins; otherwise it is finish minus start in milliseconds,
                // and Joda's Interval throws when the finish lies before the start, which is
                // wrapped below.
                long duration = request.getDuration() != null ? request.getDuration()
                        : new Interval(request.getStarted(), finished).toDurationMillis();
                // The run is keyed by its start time, which the daily entry later truncates to the
                // day; absent speed or data figures count as 0.
                JobSummaryObservation run = new JobSummaryObservation()
                        .setTarget(request.getStarted())
                        .setSpeed(valueOf(request.getSpeed()))
                        .setDataTransferred(valueOf(request.getDataTransferred()))
                        .setDataTransferredUncompressed(valueOf(request.getDataTransferredUncompressed()))
                        .setDuration(duration)
                        .setSampleCount(1)
                        .setEvents(events);
                // Each copied live report links back to this run.
                run.setJobDataCopyReports(toReports(run, request.getLiveData()));
                statistics.getRunObservations().add(run);
                // Trimmed right after adding, so at most MAX_OBSERVATIONS runs remain.
                trim(statistics.getRunObservations());

                addToDailyObservation(statistics.getDailyObservations(), run);
                gr.save(statistics);
            });
        } catch (Throwable t) {
            throw new JobStatisticsServiceException(t);
        }
    }

    /**
     * Records a run that ended without statistics, for example one left behind by a crash. It
     * counts as a failed run with no data transferred.
     */
    public void addFailedJobRunInfo(Job job, boolean scheduledRun, DateTime started, DateTime finished) throws JobStatisticsServiceException {
        // Example: the single FAILED count sets EVENT_FAILED; with no speed, data or duration
        // given, speed and data are 0 and the duration is finish minus start.
        addJobRunInfo(new AddJobRunInfoRequest()
                .setJob(job)
                .setScheduledRun(scheduledRun)
                .setStarted(started)
                .setFinished(finished)
                .setStepStates(java.util.Collections.singletonMap(JobExecutionStep.STATE.FAILED, 1)));
    }

    /**
     * Creates missing statistics and lists, so callers can append without null checks.
     */
    private JobStatistics getOrCreateStatistics(Job job) {
        JobStatistics statistics = job.getStatistics();
        if (statistics == null) {
            statistics = JobStatistics.newEmpty();
            job.setStatistics(statistics);
        }
        if (statistics.getRunObservations() == null) {
            statistics.setRunObservations(new ArrayList<>());
        }
        if (statistics.getDailyObservations() == null) {
            statistics.setDailyObservations(new ArrayList<>());
        }
        return statistics;
    }

    /**
     * The run is added to the observation of its start day, or starts a new one. The day's speed is
     * the mean over its runs.
     */
    static void addToDailyObservation(List<JobSummaryObservation> daily, JobSummaryObservation run) {
        // The day key is midnight of the start time in that value's own time zone; isEqual then
        // compares instants.
        DateTime day = run.getTarget().withTimeAtStartOfDay();
        for (JobSummaryObservation observation : daily) {
            if (observation.getTarget().isEqual(day)) {
                long samples = observation.getSampleCount();
                // Running mean in integer arithmetic: a day at speed 100 over 2 samples plus a run
                // at 40 becomes (200 + 40) / 3 = 80, with any remainder dropped. Events are OR-ed,
                // so one failed run marks the whole day.
                observation.setSpeed((observation.getSpeed() * samples + run.getSpeed()) / (samples + 1))
                        .incSampleCount()
                        .addDataTransferred(run.getDataTransferred())
                        .addDataTransferredUncompressed(run.getDataTransferredUncompressed())
                        .setDuration(observation.getDuration() + run.getDuration())
                        .setEvents(observation.getEvents() | run.getEvents());
                return;
            }
        }
        // A new day copies the run and takes the day as its target; the list is trimmed only when
        // it grows.
        daily.add(new JobSummaryObservation(run).setTarget(day));
        trim(daily);
    }

    /**
     * Example: FAILED=2 and STOPPED=0 give EVENT_FAILED only; a null or empty map gives 0.
     */
    static int toEvents(Map<JobExecutionStep.STATE, Integer> stepStates) {
        int events = 0;
        if (stepStates != null) {
            if (stepStates.getOrDefault(JobExecutionStep.STATE.FAILED, 0) > 0) {
                events |= JobSummaryObservation.EVENT_FAILED;
            }
            if (stepStates.getOrDefault(JobExecutionStep.STATE.STOPPED, 0) > 0) {
                events |= JobSummaryObservation.EVENT_STOPPED;
            }
        }
        return events;
    }

    /**
     * Maps the runner's live reports, a different class with the same simple name, to persistent
     * ones; a null list gives an empty one.
     */
    private static List<JobDataCopyReport> toReports(JobSummaryObservation observation,
            List<com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport> liveData) {
        List<JobDataCopyReport> reports = new ArrayList<>();
        if (liveData != null) {
            for (com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport live : liveData) {
                reports.add(new JobDataCopyReport()
                        .setReportTime(live.getReportTime())
                        .setTotalTransferredData(live.getTotalDataCopied())
                        .setTotalTransferredDataUncompressed(live.getTotalDataCopiedUncompressed())
                        .setAverageSpeed(live.getAverageSpeed())
                        .setJobSummaryObservation(observation));
            }
        }
        return reports;
    }

    /**
     * Removes the oldest entries in place, so Hibernate deletes them as orphans.
     */
    private static void trim(List<JobSummaryObservation> observations) {
        // Index 0 is the oldest because entries are only ever appended; with 12 entries, the first
        // two go.
        while (observations.size() > MAX_OBSERVATIONS) {
            observations.remove(0);
        }
    }

    private static long valueOf(Long value) {
        // Null counts as zero.
        return value == null ? 0L : value;
    }
}
