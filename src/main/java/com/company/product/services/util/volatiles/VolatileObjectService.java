/*
 * Stores a record for each temporary object reported created, optionally with a linked child
 * record, in CREATED or OBSOLETE state; removal reports delete records, and obsolete reports flag
 * them and their children. A per-tenant task queued when the tenant is enabled calls
 * processObsolete every minute. That pass picks the due obsolete records, removes each through the
 * integration chosen by getIntegration, and on failure counts the attempt, so isDue spaces out the
 * next tries. Public methods wrap unexpected failures in VolatileObjectServiceException.
 */
package com.company.product.services.util.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps track of volatile objects: temporary items, such as snapshots or helper VMs, that jobs and
 * discoveries create outside the product and must remove again.
 *
 * An object is stored when it is reported created and dropped when it is reported removed. One
 * left behind is marked obsolete; a periodic task then removes obsolete objects through the
 * integration that knows them, retrying failures with growing intervals as the settings say.
 */
@Service
public class VolatileObjectService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private DefaultVolatileObjectServiceIntegration defaultIntegration;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The message text names both the task and its schedule.
        String name = Lang.get("services.volatile.task.name");
        // A one-minute periodic schedule counted from registration, silent so each run is not
        // logged; a new uuid is drawn on every call.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null)
                .beSilent();
        // The system account of the enabled tenant runs the task, so processObsolete works in that
        // tenant, and queueUnique skips a pass while the previous one is still running.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(request.getTid()), schedule,
                (TaskClosure) factory -> processObsolete());
    }

    public void create(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Objects reported obsolete at once skip CREATED, so the next periodic pass may remove
            // them.
            VolatileObject.STATE state = request.isObsoleteImmediately() ? VolatileObject.STATE.OBSOLETE : VolatileObject.STATE.CREATED;
            // Falls back to the identifier when no name is given.
            String name = request.getObjectName() != null ? request.getObjectName() : request.getObjectIdentifier();
            // Object info is stored as JSON, or as an empty string when absent. Its length is
            // checked before anything is saved, so an oversized report stores nothing.
            String data = request.getObjectInfo() == null ? ""
                    : SerializationUtils.getSharedGsonInstance().toJson(request.getObjectInfo());
            if (data.length() > VolatileObject.MAX_DATA_CHARS) {
                throw new VolatileObjectServiceException(Lang.get("services.volatile.data.too.long", name));
            }

            VolatileObject vo = newObject(request.getHvType(), request.getIntegrationObjectType(), request.getJob(), name,
                    request.getParentType(), request.getParentIdentifier(), request.getObjectType(),
                    request.getObjectIdentifier(), data, state, now);
            // The saved instance is kept because its id becomes the parent id of the linked
            // record.
            vo = gr.save(vo);

            if (request.hasLinkedInfo()) {
                // The linked record shares job, data, state and timestamp with the main one and
                // takes the linked identifier as its name. It is never processed on its own:
                // processObsolete skips records with a parent id, and delete drops them together
                // with their parent.
                VolatileObject linked = newObject(request.getHvType(), request.getIntegrationObjectType(), request.getJob(),
                        request.getLinkedObjectIdentifier(), request.getLinkedParentType(), request.getLinkedParentIdentifier(),
                        request.getLinkedObjectType(), request.getLinkedObjectIdentifier(), data, state, now)
                        .setParentVolatileObjectId(vo.getId());
                gr.save(linked);
            }
            alerter.l7info("services.volatile.created", vo.getName(), vo.getObjectTypeId(), state);
        } catch (VolatileObjectServiceException e) {
            // The service's own exception is rethrown as is, so it is not wrapped twice; anything
            // else, errors included, is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    public void reportRemoval(ReportObjectRemovedRequest request) throws VolatileObjectServiceException {
        try {
            for (VolatileObject vo : find(request.getHvType(), request.getObjectType(), request.getObjectIdentifier(),
                    request.getParentType(), request.getParentIdentifier())) {
                // Only the stored records are deleted; the object itself is not touched through
                // any integration.
                delete(vo);
            }
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    public void markObsolete(MarkObsoleteRequest request) throws VolatileObjectServiceException {
        try {
            for (ReportObjectCreatedRequest object : request.getObjects()) {
                for (VolatileObject vo : find(object.getHvType(), object.getObjectType(), object.getObjectIdentifier(),
                        object.getParentType(), object.getParentIdentifier())) {
                    // Each match and its linked children become OBSOLETE and are left to the
                    // periodic task.
                    markObsolete(vo);
                    for (VolatileObject linked : gr.getMultipleByAttribute(VolatileObject.class, null,
                            VolatileObject.FIELD_PARENT_VOLATILE_OBJECT_ID, vo.getId())) {
                        markObsolete(linked);
                    }
                }
            }
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Objects of the given hypervisor, object type and parent type.
     */
    public List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, HasTypeId objectType, HasTypeId parentType) {
        // objectType and parentType are dereferenced, so both must be non-null; hvType is matched
        // as given.
        return gr.getMultipleByAttribute(VolatileObject.class, null,
                "hvType", hvType,
                "objectTypeId", objectType.getTypeName(),
                "parentTypeId", parentType.getTypeName());
    }

    public List<VolatileObject> getVolatileObjects(GetVolatileObjectsRequest request) {
        List<VolatileObject> result = new ArrayList<>();
        // findUnder narrows by type and parent id when they are given; a parent object in the
        // request is then checked by the object's integration.
        for (VolatileObject vo : findUnder(request.getObjectType(), request.getParentIdentifier())) {
            if (request.getParent() == null || getIntegration(vo).isParentOf(request.getParent(), vo)) {
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * Removes, right away, the objects of the type under the given parent. A failed removal is
     * reported and the object stays for the periodic task.
     */
    public void removeVolatileObjects(RemoveRequest request) throws VolatileObjectServiceException {
        try {
            for (VolatileObject vo : findUnder(request.getObjectType(), request.getParentIdentifier())) {
                // Objects that the integration does not place under the given parent are left
                // alone.
                if (request.getParent() != null && !getIntegration(vo).isParentOf(request.getParent(), vo)) {
                    continue;
                }
                try {
                    // State and retry timing are not checked here, so CREATED objects are removed
                    // too.
                    remove(vo);
                } catch (Throwable t) {
                    // A failure is logged and counted like a periodic one, and the loop goes on
                    // with the next object. The outer catch only wraps failures of the lookup or
                    // of the parent check.
                    alerter.error(t);
                    recordFailure(vo);
                }
            }
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Removes the obsolete objects of the current tenant whose retry time has come.
     */
    void processObsolete() {
        // Settings are read on every pass, so changes apply from the next run.
        VolatileObjectProcessingConfiguration configuration = getConfiguration();
        DateTime now = DatetimeUtils.getCurrentDatetime();
        List<VolatileObject> obsolete = gr.getMultipleByAttribute(VolatileObject.class, null, "state", VolatileObject.STATE.OBSOLETE);
        for (VolatileObject vo : obsolete) {
            // Linked children are skipped because remove drops them with their parent.
            if (vo.getParentVolatileObjectId() != null || !isDue(vo, configuration, now)) {
                continue;
            }
            try {
                // remove throws before deleting when the integration fails, so the record stays
                // for a retry.
                remove(vo);
            } catch (Throwable t) {
                alerter.l7warn("services.volatile.remove.failed", vo.getName(), t.getMessage());
                recordFailure(vo);
                // When this is set, the rest of the list waits for the next pass.
                if (configuration.isStopOnFirstFailure()) {
                    return;
                }
            }
        }
    }

    /**
     * A new object is due at once. After n failures it waits interval * factor^(n-1) seconds from
     * the first failure, and after the retry count it is given up.
     */
    static boolean isDue(VolatileObject vo, VolatileObjectProcessingConfiguration configuration, DateTime now) {
        // A null failure count counts as 0.
        int failures = vo.getFailureCount() == null ? 0 : vo.getFailureCount();
        if (failures == 0 || vo.getFirstFailure() == null) {
            return true;
        }
        // IMMEDIATE makes the object due on every pass, and because it is checked before the retry
        // count, that mode never gives up.
        if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.IMMEDIATE) {
            return true;
        }
        // With the default count of 7, an object is tried at most 8 times: once with no failures,
        // then after failures 1 through 7.
        if (failures > configuration.getRetryCount()) {
            return false;
        }
        // With interval 60 and factor 2, the wait is 60 s after 1 failure and 60*4 = 240 s after 3
        // failures, always counted from the first failure rather than the latest. A factor below 1
        // is raised to 1, which gives a fixed interval.
        long waitSeconds = (long) (configuration.getRetryInterval()
                * Math.pow(Math.max(1, configuration.getRetryIntervalFactor()), failures - 1));
        // plusSeconds takes an int, so the wait is capped at Integer.MAX_VALUE; a moment equal to
        // the deadline already counts as due.
        return !now.isBefore(vo.getFirstFailure().plusSeconds((int) Math.min(waitSeconds, Integer.MAX_VALUE)));
    }

    private VolatileObjectProcessingConfiguration getConfiguration() {
        CommonConstants.VO_PROCESSING_TYPE type = settingsService.getEnumValue(SettingsConstants.SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE,
                CommonConstants.VO_PROCESSING_TYPE.DEFAULT, CommonConstants.VO_PROCESSING_TYPE.class);
        // The values passed after each key (7 retries, 60 seconds, factor 2) are the fallbacks
        // given to the settings service.
        return new VolatileObjectProcessingConfiguration(type, false)
                .setRetryCount(settingsService.getIntegerValue(SettingsConstants.SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, 7))
                .setRetryInterval(settingsService.getIntegerValue(SettingsConstants.SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60))
                .setRetryIntervalFactor(settingsService.getIntegerValue(SettingsConstants.SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, 2));
    }

    /**
     * Removes the object through its integration, then drops its record with the linked ones.
     */
    private void remove(VolatileObject vo) throws Exception {
        // The job is looked up only to hand it to the integration; a record without job id passes
        // null.
        Job job = vo.getJobId() == null ? null : gr.get(Job.class, vo.getJobId());
        // The integration removes the object first and the record is deleted afterwards, so a
        // throw here keeps the record.
        getIntegration(vo).remove(new RemoveIntegrationVolatileObjectRequest().setVolatileObject(vo).setJob(job));
        delete(vo);
        alerter.l7info("services.volatile.removed", vo.getName(), vo.getObjectTypeId());
    }

    /**
     * Objects of the generic kinds go to the default integration, the others to the integration of
     * their hypervisor.
     */
    private VolatileObjectServiceIntegration getIntegration(VolatileObject vo) {
        // Compares the stored integration object type with the default integration's enum names,
        // exactly and case-sensitively.
        boolean generic = Arrays.stream(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.values())
                .anyMatch(type -> type.name().equals(vo.getObjectType()));
        IntegrationHolder<VolatileObjectServiceIntegration> integrations =
                integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class);
        // A hypervisor with no registered integration also falls back to the default one.
        return generic || !integrations.exists(vo.getHvType()) ? defaultIntegration : integrations.get(vo.getHvType());
    }

    private void markObsolete(VolatileObject vo) {
        // Records that are already obsolete are neither saved nor logged again, so reports may
        // repeat.
        if (vo.getState() != VolatileObject.STATE.OBSOLETE) {
            gr.save(vo.setState(VolatileObject.STATE.OBSOLETE));
            alerter.l7info("services.volatile.obsolete", vo.getName(), vo.getObjectTypeId());
        }
    }

    private void recordFailure(VolatileObject vo) {
        // Reloads the record so the count builds on the stored value rather than the caller's
        // copy; a record deleted in the meantime is skipped.
        VolatileObject stored = gr.get(VolatileObject.class, vo.getId());
        if (stored != null) {
            stored.setFailureCount((stored.getFailureCount() == null ? 0 : stored.getFailureCount()) + 1);
            // Set only on the first failure, because isDue measures every wait from it.
            if (stored.getFirstFailure() == null) {
                stored.setFirstFailure(DatetimeUtils.getCurrentDatetime());
            }
            gr.save(stored);
        }
    }

    private void delete(VolatileObject vo) {
        // Children go first, found by parent id; the parent is then reloaded and removed only if
        // it is still stored.
        gr.removeByAttribute(VolatileObject.class, null, VolatileObject.FIELD_PARENT_VOLATILE_OBJECT_ID, vo.getId());
        VolatileObject stored = gr.get(VolatileObject.class, vo.getId());
        if (stored != null) {
            gr.remove(stored);
        }
    }

    private List<VolatileObject> find(@N CommonConstants.HvType hvType, @N HasTypeId objectType, String objectIdentifier,
                                      @N HasTypeId parentType, @N String parentIdentifier) {
        // Types are turned into their type names, and a null type into a null value; all five
        // criteria are passed.
        return gr.getMultipleByAttribute(VolatileObject.class, null,
                "hvType", hvType,
                "objectTypeId", objectType == null ? null : objectType.getTypeName(),
                VolatileObject.FIELD_OBJECT_ID, objectIdentifier,
                "parentTypeId", parentType == null ? null : parentType.getTypeName(),
                "parentId", parentIdentifier);
    }

    private List<VolatileObject> findUnder(@N HasTypeId objectType, @N String parentIdentifier) {
        // Conditions are alternating name and value pairs; a criterion that is null is left out,
        // so it does not filter.
        List<Object> conditions = new ArrayList<>();
        if (objectType != null) {
            conditions.add("objectTypeId");
            conditions.add(objectType.getTypeName());
        }
        if (parentIdentifier != null) {
            conditions.add("parentId");
            conditions.add(parentIdentifier);
        }
        return gr.getMultipleByAttribute(VolatileObject.class, null, conditions.toArray());
    }

    private VolatileObject newObject(CommonConstants.HvType hvType, String integrationObjectType, @N Job job, String name,
                                     @N HasTypeId parentType, @N String parentIdentifier, HasTypeId objectType,
                                     String objectIdentifier, String data, VolatileObject.STATE state, DateTime now) {
        // Names longer than MAX_NAME_LEN are cut to that length, and a null name is stored as an
        // empty string.
        String shortName = name != null && name.length() > VolatileObject.MAX_NAME_LEN
                ? name.substring(0, VolatileObject.MAX_NAME_LEN) : name;
        // objectType is dereferenced, so it must be non-null. The failure count starts at 0, which
        // isDue treats as due at once.
        return new VolatileObject()
                .setName(shortName == null ? "" : shortName)
                .setHvType(hvType)
                .setObjectType(integrationObjectType)
                .setJobId(job == null ? null : job.getId())
                .setParentTypeId(parentType == null ? null : parentType.getTypeName())
                .setParentId(parentIdentifier)
                .setObjectTypeId(objectType.getTypeName())
                .setObjectId(objectIdentifier)
                .setData(data)
                .setState(state)
                .setFailureCount(0)
                .setAdded(now);
    }
}
