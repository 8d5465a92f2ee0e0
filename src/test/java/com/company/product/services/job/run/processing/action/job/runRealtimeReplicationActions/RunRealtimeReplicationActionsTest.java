/*
 * Runs a realtime replication action on a resumed job in which every collaborator is replaced. The
 * resolver returns fixed entities by class, the bean factory returns one runner, the settings
 * answer "false", and the session status lookup always throws. One execution step ties the job
 * object to a VMware VM through their vids. The action runs on a daemon thread that must finish
 * within 15 seconds without an uncaught exception, which shows the action no longer waits for a
 * runner whose status lookup failed.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.inventory.facade.type.VmwareInventoryTypeProvider;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.BeanFactory;

/**
 * Starting the runner threads of a realtime replication job.
 */
public class RunRealtimeReplicationActionsTest {

    /**
     * On resume the session status is asked for after the runner is registered; when that call
     * throws, the job object fails on its own and the action still returns.
     */
    @Test
    public void resumedRunWhoseSessionStatusLookupFailsDoesNotWaitForItsRunner() throws Exception {
        // the job object type alone, so that the types other tests register stay theirs
        InventoryTypeService.addProvider(new AbstractInventoryTypeProvider(
                CollectionUtils.arl(TypeInfo.construct(ResourceConstants.TYPE.JOB_OBJECT, JobObject.class, "job object", CommonConstants.HvType.NONE)),
                Collections.emptyMap()) {
        });
        // Created only for the side effects of its constructor; the reference is not kept.
        new VmwareInventoryTypeProvider();
        Job job = new Job().setId(3L).setName("job").setType(Job.TYPE.REAL_TIME_REPLICATION)
                .setHvType(CommonConstants.HvType.VMWARE).setJobOptions(new JobOptions());
        // A resume is the path under test; the savepoint retention setting is turned off.
        JobExecution execution = new JobExecution().setIsResume(true).setUseLastRunSavepointRetentionSetting(false);
        execution.setId(5L);
        VirtualMachine vm = new VirtualMachine().setId(7L).setName("vm");
        // The job object's source vid and the step's source info share this vid, so both refer to
        // the same VM.
        String vmVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, 7L);
        JobObject jobObject = new JobObject().setId(1L).setSourceVid(vmVid).setRealtimeSessionId("session");
        String joVid = InventoryTypeService.toVid(ResourceConstants.TYPE.JOB_OBJECT, 1L);

        Alerter alerter = stub(Alerter.class, null);
        // The alerter proxy answers every call with null, so alerts are swallowed.
        JobRunContext context = new JobRunContext(job, execution, DateTime.now(), null, false, null, null, null, alerter);
        SourceObjectInfo srcInfo = new SourceObjectInfo(vmVid, "vm", 1L, CommonConstants.HvType.VMWARE, false);
        // The step map is keyed by the job object's vid, which ties this step's metadata to
        // jobObject.
        context.addActionState(new ExecutionStepState(Collections.singletonMap(joVid,
                new ExecutionStepMetadata(11L, srcInfo, ExecutionStepMetadata.RUN_TYPE.RUN, 0))));

        RunRealtimeReplicationActions action = new RunRealtimeReplicationActions();
        action.setActivityType(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
        // get dispatches on the requested class and returns null for any other class; reattach
        // hands back its argument unchanged.
        inject(action, "gr", new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Serializable id) {
                return clazz == JobExecution.class ? (T) execution : clazz == JobObject.class ? (T) jobObject
                        : clazz == VirtualMachine.class ? (T) vm : null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends S, S> T reattach(S entity) {
                return (T) entity;
            }
        });
        inject(action, "alerter", alerter);
        // Every settings call returns the same one-element list holding "false".
        inject(action, "settingsService", stub(SettingsService.class, Collections.singletonList("false")));
        // Every bean factory call returns this one runner instance.
        inject(action, "beanFactory", stub(BeanFactory.class, new RealtimeReplicationRunner()));
        inject(action, "eventRenderingService", new EventRenderingService() {
            @Override
            public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
                return new JobTypeDescriptor("n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n");
            }
        });
        inject(action, "realtimeReplicationJobService", new RealtimeReplicationJobService() {
            @Override
            public GetSessionStatusResponse getSessionStatus(JobObject jobObject, VirtualMachine sourceItem, ProgressListener progressListener) {
                // Throws on every call; this is the failing session status lookup the test is
                // about.
                throw new IllegalStateException("journal service unreachable");
            }
        });
        RunJobActionRequest request = new RunJobActionRequest().setContext(context)
                .setJobRunListener(new JobRunListener(5L, ProgressListener.create(null)));

        // A separate thread keeps a hang in run from blocking JUnit. As a daemon thread, it cannot
        // keep the JVM alive if it stays blocked.
        Thread run = new Thread(() -> action.run(request));
        run.setDaemon(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Records any exception that escapes run, so the assertNull below fails the test if one
        // did.
        run.setUncaughtExceptionHandler((thread, throwable) -> failure.set(throwable));
        run.start();
        // Waits up to 15000 ms; a thread still alive afterwards fails the assertFalse with its
        // message.
        run.join(15000);
        assertFalse("the action waits for a runner that was never started", run.isAlive());
        assertNull(failure.get());
    }

    /**
     * A proxy that answers every call with the given value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        // Every call on the proxy, including toString, equals and hashCode, returns answer; a null
        // answer throws NullPointerException for methods with primitive results.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answer);
    }

    /**
     * Searches the target's class and then each superclass for the field. A name that no class in
     * the chain declares ends in NullPointerException once getSuperclass returns null past Object.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
