/*
 * Drives JobRunnerService.runActions with hand-made actions that write each main and post call
 * into the shared calls list, then checks that log and the state resolveFinalState derives from
 * the run context. The service gets proxy stubs injected by reflection in setUp. The settings stub
 * answers the retry-count key from the retryCount field at call time, so a test sets retryCount
 * before it runs actions. Each test builds a fresh JobRunContext through context(). The last two
 * tests cover the copied-data totals of JobRunStatistics and, through reflection, when
 * SelectBackupModeService chooses a full backup.
 */
package com.company.product.services.job.run.jobRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectDataCopyReport;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;

/**
 * The processing chain of a job run: main actions in order until one fails or the run stops,
 * post actions always, retries of failed actions, and the state the run ends in.
 */
public class JobRunnerServiceTest {

    /**
     * Created anew before every test; its alerter and settingsService fields are filled only by
     * reflection in setUp.
     */
    private JobRunnerService runner;
    /**
     * Log of every action call in order, as "run <name>" or "post <name>"; JUnit creates a new
     * test instance per test method, so it starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Read by the settings stub each time it is asked, so it must be set before runActions asks
     * for the retry count; it stays 0 unless a test sets it.
     */
    private int retryCount;

    @Before
    public void setUp() throws Exception {
        runner = new JobRunnerService();
        // A null answered name makes equals false for every method, so every Alerter call returns
        // null.
        inject(runner, "alerter", stub(Alerter.class, null));
        // Only getIntegerValue is answered: with retryCount for the retry-count key and with 0 for
        // any other key; every other method returns null.
        inject(runner, "settingsService", stub(SettingsService.class, "getIntegerValue"));
    }

    /**
     * A proxy that answers the named method with the retry count and everything else with null.
     */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type, String answered) {
        // args[0] is read without a check, so the answered method must take at least one argument;
        // with retryCount 2, asking for the retry-count key yields 2 and any other key yields 0.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals(answered)
                        ? (args[0].equals("system.job.run.retry.count") ? retryCount : 0) : null);
    }

    private static void inject(Object target, String name, Object value) throws Exception {
        // The field is looked up on JobRunnerService itself, not on the target's class, so only
        // fields that class declares are found; an unknown name throws NoSuchFieldException and
        // fails setUp.
        Field field = JobRunnerService.class.getDeclaredField(name);
        // Lets set write the field even when it is private.
        field.setAccessible(true);
        field.set(target, value);
    }

    private static JobRunContext context() {
        JobExecution execution = new JobExecution().setUseLastRunSavepointRetentionSetting(false);
        execution.setId(5L);
        Job job = new Job().setId(3L).setName("job").setType(Job.TYPE.BACKUP);
        // Only job, execution, start time and the alerter are given; the other arguments are null
        // or false, and the alerter answers every call with null.
        return new JobRunContext(job, execution, DateTime.now(), null, false, null, null, null, nullStub(Alerter.class));
    }

    @SuppressWarnings("unchecked")
    private static <T> T nullStub(Class<T> type) {
        // Static, unlike stub, because context() is static and this proxy needs no test state.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
    }

    /**
     * An action that records its calls and answers with the given results, the last one repeated.
     */
    private class Action implements JobAction, SupportsMainRun, SupportsPostRun {
        private final String name;
        /**
         * Answers in call order; at least one is required, since run indexes results.length - 1.
         */
        private final RunJobActionResponse[] results;
        /**
         * Counts run calls only; postRun does not advance it.
         */
        private int call;
        private Collection<String> keptRunning;

        Action(String name, RunJobActionResponse... results) {
            this.name = name;
            this.results = results;
        }

        @Override
        public RunJobActionResponse run(RunJobActionRequest req) {
            calls.add("run " + name);
            // Math.min pins the index at the last result: with three results the calls use index
            // 0, 1, 2, 2 and so on, so every call past the list repeats the last answer.
            return results[Math.min(call++, results.length - 1)];
        }

        @Override
        public RunJobActionResponse postRun(RunJobActionRequest req) {
            calls.add("post " + name);
            // Post runs always succeed, so every failure these tests see comes from a main run.
            return RunJobActionResponse.succeeded();
        }

        @Override
        public int getRunWeight(JobRunContext jobRunContext) {
            return 1;
        }

        @Override
        public int getPostRunWeight(JobRunContext jobRunContext) {
            return 1;
        }

        @Override
        public void configure(Object configuration) {
        }

        @Override
        public void setActivityType(EventConstants.ACTIVITY activity) {
        }

        @Override
        public EventConstants.ACTIVITY getActivityType() {
            return null;
        }

        @Override
        public void stop(JobRunTask.STOP_TYPE type, Collection<String> forcedVids) {
            keptRunning = forcedVids;
        }

        @Override
        public void post(JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message) {
        }
    }

    /**
     * Passes a fresh JobExecution that is separate from the one inside the context; the tests read
     * outcomes only from the context.
     */
    private void run(JobRunContext context, List<Action> main, List<Action> post) {
        runner.runActions(context, new JobExecution(), new GetJobActionsResponse(main, post));
    }

    @Test
    public void mainActionsRunInOrderAndPostActionsFollow() {
        JobRunContext context = context();
        Action lock = new Action("lock", RunJobActionResponse.succeeded());
        // A skipped result is not a failure: the main run goes on and the state still resolves to
        // SUCCEEDED.
        Action steps = new Action("steps", RunJobActionResponse.skipped());
        // Post actions are given in reverse order, and the log shows they follow their own list,
        // not the main list.
        run(context, Arrays.asList(lock, steps), Arrays.asList(steps, lock));

        assertEquals(Arrays.asList("run lock", "run steps", "post steps", "post lock"), calls);
        assertEquals(JobExecution.STATE.SUCCEEDED, JobRunnerService.resolveFinalState(context));
    }

    @Test
    public void failedMainActionEndsTheMainRunButNotThePostRun() {
        JobRunContext context = context();
        // The failure on the first action ends the main run, so steps never runs, while lock still
        // runs as the only post action.
        Action lock = new Action("lock", RunJobActionResponse.failed("locked"));
        Action steps = new Action("steps", RunJobActionResponse.succeeded());
        run(context, Arrays.asList(lock, steps), Arrays.asList(lock));

        assertEquals(Arrays.asList("run lock", "post lock"), calls);
        // The failure is listed as "Action", the class name of the test action, not as the name
        // "lock" this test gave it.
        assertEquals(Arrays.asList("Action"), context.getJobRunStatistics().getFailedJobActions());
        assertEquals(JobExecution.STATE.FAILED, JobRunnerService.resolveFinalState(context));
    }

    @Test
    public void retryableFailureIsRetriedAsOftenAsTheSettingAllows() {
        // With a retry count of 2, an action may run three times in all: two retryable failures,
        // then the success on the third call.
        retryCount = 2;
        JobRunContext context = context();
        RunJobActionResponse retryable = RunJobActionResponse.failed("busy").setCanRetry(true);
        Action flaky = new Action("flaky", retryable, retryable, RunJobActionResponse.succeeded());
        run(context, Arrays.asList(flaky), new ArrayList<>());

        assertEquals(Arrays.asList("run flaky", "run flaky", "run flaky"), calls);
        assertEquals(JobExecution.STATE.SUCCEEDED, JobRunnerService.resolveFinalState(context));

        calls.clear();
        // With a retry count of 1 only two calls happen, so the second failure is final and the
        // run ends FAILED.
        retryCount = 1;
        JobRunContext second = context();
        // A new Action is needed because the first one's counter already stands past its last
        // result and would answer succeeded at once.
        run(second, Arrays.asList(new Action("flaky", retryable, retryable, RunJobActionResponse.succeeded())), new ArrayList<>());
        assertEquals(Arrays.asList("run flaky", "run flaky"), calls);
        assertEquals(JobExecution.STATE.FAILED, JobRunnerService.resolveFinalState(second));
    }

    @Test
    public void stoppedRunSkipsTheRestOfTheMainRun() {
        JobRunContext context = context();
        Action stopping = new Action("stopping", RunJobActionResponse.succeeded()) {
            @Override
            public RunJobActionResponse run(RunJobActionRequest req) {
                // The stop is set from inside run, so the service sees it only after this action
                // returns: steps is skipped as a main action but still runs as a post action.
                req.getContext().setStopped(true, JobRunTask.STOP_REASON.MANUAL);
                return super.run(req);
            }
        };
        Action steps = new Action("steps", RunJobActionResponse.succeeded());
        run(context, Arrays.asList(stopping, steps), Arrays.asList(steps));

        assertEquals(Arrays.asList("run stopping", "post steps"), calls);
        assertTrue(context.getJobRunStatistics().isMainRunWasStopped());
        assertEquals(JobExecution.STATE.STOPPED, JobRunnerService.resolveFinalState(context));
    }

    @Test
    public void finalStateWeighsActionFailuresStopsAndObjectFailures() {
        JobRunContext stoppedWithFailure = context();
        // A manual stop combined with an action failure resolves to FAILED, so the failure
        // outweighs the stop.
        stoppedWithFailure.setStopped(true, JobRunTask.STOP_REASON.MANUAL);
        stoppedWithFailure.getJobRunStatistics().reportJobActionFailure("SendJobReport");
        assertEquals(JobExecution.STATE.FAILED, JobRunnerService.resolveFinalState(stoppedWithFailure));

        JobRunContext objectFailed = context();
        // Two steps are registered as CREATED; one then succeeds and one fails, and a single
        // failed object is enough for FAILED although no action failed.
        objectFailed.getJobRunStatistics().registerSteps(Arrays.asList(1L, 2L), JobExecutionStep.STATE.CREATED);
        objectFailed.getJobRunStatistics().reportJobObjectState(1L, JobExecutionStep.STATE.SUCCEEDED);
        objectFailed.getJobRunStatistics().reportJobObjectState(2L, JobExecutionStep.STATE.FAILED);
        assertEquals(JobExecution.STATE.FAILED, JobRunnerService.resolveFinalState(objectFailed));

        // Moving object 2 from FAILED to STOPPED turns the outcome into STOPPED, so the latest
        // state reported for an object counts, not the worst one seen.
        objectFailed.getJobRunStatistics().reportJobObjectState(2L, JobExecutionStep.STATE.STOPPED);
        assertEquals(JobExecution.STATE.STOPPED, JobRunnerService.resolveFinalState(objectFailed));
        assertEquals(Job.STATUS.STOPPED, JobRunnerService.toJobStatus(JobExecution.STATE.STOPPED));
        assertEquals(Job.STATUS.OK, JobRunnerService.toJobStatus(JobExecution.STATE.SUCCEEDED));
    }

    @Test
    public void aZeroReportAfterARetryKeepsTheCopiedTotals() {
        JobRunStatistics statistics = context().getJobRunStatistics();
        statistics.registerSteps(Arrays.asList(1L), JobExecutionStep.STATE.RUNNING);
        // First attempt: 500 copied and 800 uncompressed.
        statistics.reportJobObjectDataCopy(1L, new JobObjectDataCopyReport(DateTime.now(), false, 500, 800, 0, 0));
        // WAITING and then RUNNING again marks a retry of the object before the next reports.
        statistics.reportJobObjectState(1L, JobExecutionStep.STATE.WAITING);
        statistics.reportJobObjectState(1L, JobExecutionStep.STATE.RUNNING);
        statistics.reportJobObjectDataCopy(1L, new JobObjectDataCopyReport(DateTime.now(), false, 200, 300, 0, 0));
        // A report of all zeros follows the second attempt's 200 and 300.
        statistics.reportJobObjectDataCopy(1L, new JobObjectDataCopyReport(DateTime.now(), false, 0, 0, 0, 0));

        // Totals add both attempts, 500 + 200 = 700 and 800 + 300 = 1100, and the zero report
        // lowers nothing; the last-retry figure keeps 200 instead of dropping to 0.
        assertEquals(Long.valueOf(700), statistics.getStepRuntimeInfo(1L).getTotalDataCopied());
        assertEquals(Long.valueOf(1100), statistics.getStepRuntimeInfo(1L).getTotalDataCopiedUncompressed());
        assertEquals(Long.valueOf(200), statistics.getStepRuntimeInfo(1L).getTotalDataCopiedLastRetry());
    }

    @Test
    public void everySecondWeekFullComesOnTheConfiguredDayAWeekOrMoreAfterTheLastFull() throws Exception {
        SelectBackupModeService service = new SelectBackupModeService();
        // alerter gets a proxy that answers null, and gr gets an anonymous GenericResolver whose
        // reattach hands back the entity it is given.
        for (String name : new String[]{"alerter", "gr"}) {
            Field field = SelectBackupModeService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(service, name.equals("gr") ? new GenericResolver() {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends S, S> T reattach(S entity) {
                    return (T) entity;
                }
            } : nullStub(Alerter.class));
        }
        // Looked up by its exact parameter types, so a change to that signature fails the test
        // with NoSuchMethodException.
        Method shouldCreateFullBackup = SelectBackupModeService.class.getDeclaredMethod("shouldCreateFullBackup", Job.class, DateTime.class, DateTime.class);
        shouldCreateFullBackup.setAccessible(true);
        Job job = new Job().setJobSchedules(Arrays.asList(new JobScheduleProperties().setTimezone("UTC")))
                .setJobOptions(new JobOptions().setFullBackupRunSettingsType(JobOptions.RUN_SETTINGS_TYPE.EVERY2ND).setFullBackupDayOfWeek(1));
        // The last full ran on a Sunday and Monday is configured.
        DateTime lastFull = new DateTime(2026, 12, 13, 22, 0, DateTimeZone.UTC);

        // One day after the last full is the configured day but too soon, so no full backup is
        // due.
        assertFalse((Boolean) shouldCreateFullBackup.invoke(service, job, new DateTime(2026, 12, 14, 22, 0, DateTimeZone.UTC), lastFull));
        // Eight days after the last full, on the configured day at the same hour, is a week or
        // more later, so a full backup is due.
        assertTrue((Boolean) shouldCreateFullBackup.invoke(service, job, new DateTime(2026, 12, 21, 22, 0, DateTimeZone.UTC), lastFull));
    }
}
