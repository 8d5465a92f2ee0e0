package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link JobEventRestriction} denotes restrictions on different types of job events on job level.
 * <br/>
 * Description:
 * <ul>
 *    <li> <b>limit</b> - fire job event limit per job</li>
 *    <li> <b>suppressed</b> - suppress job event per job</li>
 * </ul>
 */
public class JobEventRestriction {

    private final ConcurrentMap<NotificationService.ID, Restriction> restrictions;

    public JobEventRestriction() {
        this.restrictions = new ConcurrentHashMap<>();
    }

    /**
     * Register restriction based on event limit per job
     * @param notificationId notification id
     * @param limit event limit
     */
    public Restriction registerLimit(NotificationService.ID notificationId, int limit) {
        // The lookup and the put are separate steps, so a suppression entry and a limit entry
        // share one Restriction per id.
        Restriction restriction = restrictions.get(notificationId);
        if (Objects.isNull(restriction)) {
            restriction = new Restriction();
            restrictions.put(notificationId, restriction);
        }
        // A limit can be registered only once per id; a second call throws.
        if (Objects.nonNull(restriction.limit))
            throw new IllegalArgumentException("Duplicate event restriction \"limit\"");

        restriction.limit = new AtomicInteger(limit);
        return restriction;
    }


    /**
     * Checks if notification for appropriate event has reached limit or is suppressed.
     * @param notificationId notification id
     */
    public boolean limitReached(NotificationService.ID notificationId) {

        Restriction restriction = restrictions.get(notificationId);

        if (Objects.nonNull(restriction)) {
            if (Objects.equals(NotificationService.ID.error291, notificationId) && restriction.suppressed) {
                return true;
            } else if (Objects.nonNull(restriction.limit))
                return restriction.limit.getAndDecrement() <= 0;
        }

        return false;
    }

    public static class Restriction {

        AtomicInteger limit;

        boolean suppressed = false;

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }
    }
}
