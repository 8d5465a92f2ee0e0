/*
 * Records, updates, lists, counts and removes background activities, and hands type-specific work
 * to the ActivityServiceIntegration registered for each activity's type. Activity rows are read
 * and written through the generic resolver, while age-based deletion and paged listing go to the
 * two DAOs. Every lifecycle call (create, remove, stop, crash cleanup, progress, specific info)
 * follows the same pattern: resolve the integration from the activity's type, then delegate to it.
 * Nearly all failures are wrapped in ActivityServiceException, so callers deal with one checked
 * exception type.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Generic entity access, used for single loads, attribute queries, counts and saves of
     * Activity rows.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Used only for bulk deletion by age, which calls back once per removed activity.
     */
    @Autowired
    private ActivityDao activityDao;

    /**
     * Backs the paged listing and running-activity queries.
     */
    @Autowired
    private ActivityDataMiningDao activityDataMiningDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * REQUIRES_NEW commits the new activity independently of any caller transaction, and rollback
     * on any Throwable undoes the saved row if the integration's createNew fails.
     */
    @Transactional(
            readOnly = false,
            rollbackFor = Throwable.class,
            propagation = Propagation.REQUIRES_NEW
    )
    public Long createNew(
            String name,
            Activity.TYPE type,
            Activity.STATUS status,
            DateTime created,
            ActivitySpecific activitySpecific,
            Activity.INITIATOR initiator,
            @N Long userId

    ) throws ActivityServiceException, AuthenticationServiceException {
        // A user is needed only for USER-initiated activities: without a userId the logged-in user
        // is taken, otherwise the user is looked up by id.
        User authenticatedUser = null;
        if (initiator == Activity.INITIATOR.USER) {
            if (userId == null) {
                authenticatedUser = authenticationService.getLoggedUser();
            } else {
                authenticatedUser = authenticationInfoService.getUserById(userId);
            }
            if (authenticatedUser == null) {
                // Thrown outside the try block, so callers get AuthenticationServiceException
                // itself rather than a wrapped ActivityServiceException.
                throw new AuthenticationServiceException(Lang.get("services.auth.security.user.not.auth"));
            }
        }
        try {
            Long id = null;
            // Only USER-initiated activities carry a user id; SCHEDULE or AUTOMATIC ones store
            // null.
            if (initiator == Activity.INITIATOR.USER) {
                id = authenticatedUser != null ? authenticatedUser.getId() : userId;
            } else {
                id = null;
            }
            // The name is cut to at most 1024 characters, and the last-run time starts equal to
            // the creation time.
            Activity activity = new Activity()
                    .setName(
                            RenderingUtils.ellipsis(name, 1024)
                    ).setType(
                            type
                    ).setStatus(
                            status
                    ).setCreated(
                            created
                    ).setLastRunDateTime(
                            created
                    ).setInitiator(
                            initiator
                    ).setUserId(
                            id
                    );
            // The activity is saved before delegation, so the integration receives the saved
            // instance whose id is returned below.
            activity = gr.save(activity);
            integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                .createNew(activity, activitySpecific);
            Long id2 = activity.getId();
            return id2;

        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Overwrites status, description and last-run time on an existing activity; the description is
     * cut to 1024 characters like the name on creation.
     */
    public void update(
            Long activityId,
            Activity.STATUS status,
            @N String statusDesc,
            DateTime lastRunDateTime

    ) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            activity.setStatus(status);
            activity.setStatusDesc(RenderingUtils.ellipsis(statusDesc, 1024));
            activity.setLastRunDateTime(lastRunDateTime);
            gr.save(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Removes activities one by one; the first failure ends the loop, so later ids in the list are
     * not processed.
     */
    public void remove(List<Long> idList) throws ActivityServiceException {
        try {
            for (Long id : idList) {
                removeActivity(id);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private void removeActivity(Long id) throws ActivityServiceException {
        Activity activity = gr.get(Activity.class, id);
        // Missing activities and RUNNING ones are skipped silently rather than reported.
        if (
            activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
            integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                .remove(id);
        }
    }

    /**
     * With noRollbackFor on every Throwable, removals done before a failing callback stay
     * committed even though the exception is still rethrown wrapped.
     */
    @Transactional(
            readOnly = false,
            noRollbackFor = Throwable.class
    )
    public void removeOlderThan(DateTime killAllBefore) throws ActivityServiceException {
        try {
            // The DAO passes each activity it deletes to this callback so the type's integration
            // can remove its own data for that id.
            activityDao.removeOlderThan(killAllBefore, item -> {
                Activity activity = item;
                integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                    .remove(activity.getId());

            });
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Passes paging and optional search text straight to the data-mining DAO, which also supplies
     * the running and non-running counts.
     */
    @Transactional(readOnly = true)
    public ListActivitiesResponse getActivities(
            int start,
            int pageSize,
            @N String searchText

    ) throws ActivityServiceException {
        try {
            return activityDataMiningDao.listActivities(start, pageSize, searchText);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningActivities(int start, int pageSize) throws ActivityServiceException {
        try {
            return activityDataMiningDao.getRunningActivities(start, pageSize);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Progress is computed entirely by the integration for the activity's type.
     */
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return (integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getProgress(activity));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return (integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getActivitySpecificInfo(activity));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Finds all RUNNING activities and asks each type's integration to clean them up.
     */
    public void cleanCrashedRunningActivities() throws ActivityServiceException {
        try {
            List<Activity> activities = gr.getMultipleByAttribute(
                    Activity.class,
                    null,
                "status",
                Activity.STATUS.RUNNING
            );
            for (Activity activity : activities) {
                try {
                    // Per-activity errors are swallowed so one failing integration does not stop
                    // cleanup of the rest; only a failing query is wrapped and thrown.
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                        .cleanCrashedRunningActivity(activity);
                } catch (Throwable e) {
                    // do nothing, but crash should not crash activity service
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Maps request initiators to activity initiators; note SYSTEM becomes AUTOMATIC, and null maps
     * to null instead of throwing.
     */
    public Activity.INITIATOR convertFrom(AbstractRequest.INITIATOR initiator) throws FeatureNotSupportedException {
        if (initiator == null) {
            return null;
        }
        switch (initiator) {
            case SYSTEM:
                return Activity.INITIATOR.AUTOMATIC;
            case SCHEDULE:
                return Activity.INITIATOR.SCHEDULE;
            case USER:
                return Activity.INITIATOR.USER;
            default:
                // Reached by any request initiator other than the three mapped above.
                throw new FeatureNotSupportedException("activity initiator not not supported: " + initiator.toString());
        }
    }

    /**
     * Returns the user's login, or null when the id is null or no user is found.
     */
    public String getInitiatorNameByUserId(@N Long userId) throws ActivityServiceException {
        try {
            String name = null;
            if (userId != null) {
                User user = authenticationInfoService.getUserById(userId);
                name = user == null ? null : user.getLogin();
            }
            return name;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesFailed(DateTime viewedTime) throws ActivityServiceException {
        try {
            // Counts FAILED activities, and when viewedTime is given only those created between it
            // and now.
            Filter errorFilter = Filter.create().withEqAndCriteria(CollectionUtils.<Object>lmap("status", Activity.STATUS.FAILED));
            if (viewedTime != null) {
                errorFilter.continueWithBetweenCriteria("created", viewedTime, new DateTime());
            }

            return gr.getInstanceCount(
                    Activity.class,
                    errorFilter
            );

        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesRunning() throws ActivityServiceException {
        try {
            // Both RUNNING and PREPARATION count as running here, so the query matches the status
            // against a list.
            List<Activity.STATUS> statusList = new ArrayList<>();
            statusList.add(Activity.STATUS.RUNNING);
            statusList.add(Activity.STATUS.PREPARATION);

            return gr.getInstanceCount(
                    Activity.class,
                    null,
                    "status",
                    statusList
            );
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void updateLastViewed() throws ActivityServiceException {
        try {
            // Stores the current time as epoch milliseconds in decimal text, for example 1500 ms
            // after the epoch is stored as "1500".
            settingsService.setValue(
                    "system.activities.last.viewed.time",
                    String.valueOf(DateTime.now().getMillis())
            );
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Removes every activity matching NOT_RUNNING_STATUS except the ids passed in; with no
     * arguments nothing is excluded.
     */
    public void removeAll(Long... excludeIdList) throws ActivityServiceException {
        try {
            List<Activity> activities = gr.getMultipleByAttribute(
                    Activity.class,
                    null,
                    "status",
                    Activity.STATUS.NOT_RUNNING_STATUS
            );

            List<Long> excludeIds = Arrays.asList(excludeIdList);
            if(excludeIds.size() != 0) {
                // Excluded ids are dropped from the fetched list before any removal, so they are
                // never handed to an integration.
                activities.removeIf(act -> excludeIds.contains(act.getId()));
            }

            for (Activity activity : activities) {
                if (
                    activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                        .remove(activity.getId());
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Asks the integration of every RUNNING activity to stop it with the given reason; the status
     * is checked again before each stop.
     */
    public void sendStopSignalToAllActivities(ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
             List<Activity> activities = gr.getMultipleByAttribute(
                     Activity.class,
                     null,
                     "status",
                     Activity.STATUS.RUNNING
             );

             for(Activity activity : activities) {
                 if (
                     activity != null && activity.getStatus() == Activity.STATUS.RUNNING) {
                     integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType())
                         .stop(activity.getId(), reason, reasonDescription);
                 }
             }
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
