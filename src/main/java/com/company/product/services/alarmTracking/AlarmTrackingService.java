/*
 * Keeps AlarmTracking records for raised unsupported-version alarms so those alarms can later be
 * found and dismissed. checkAndDisplayUnSupportedVersionAlarms looks up an item's record and then
 * either deletes it and dismisses its event, or raises a new EventError321 warning and saves a
 * record holding the event id and tracking key. The removeTracking overloads delete records by
 * item or by discovery item and dismiss the matching alarms. The lookup, add and remove methods
 * wrap any Throwable in AlarmTrackingServiceException.
 */
package com.company.product.services.alarmTracking;

import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.exception.AlarmTrackingServiceException;
import com.company.product.services.alarmTracking.model.AlarmTracking;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Used for tracking already raised alarms so they can be dismissed later.
 */
@Service
public class AlarmTrackingService {

    /**
     * The qualifier picks the Alerter bean registered as AlerterDiscovery, which raises, logs and
     * dismisses the alarms here.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     *
     * Removes and Dismisses alarm associated with UnsupportedVersionTrackingAware
     *
     * @param item
     * @throws AlarmTrackingServiceException
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(final UnsupportedVersionTrackingAware item)
            throws AlarmTrackingServiceException {

        try {

            // Finds every tracking record whose itemVid equals the item's vid; when there are
            // none, it returns before touching the alerter.
            List<AlarmTracking> alarmTrackings = gr.getMultipleByAttribute(AlarmTracking.class, null, "itemVid",
                    InventoryTypeService.toVid(item));

            if (alarmTrackings.isEmpty()) {
                return;
            }

            // Records with a null event id are left out of the dismissal list but are still
            // deleted below.
            List<Long> alarmIds =  alarmTrackings.stream()
                    .filter(a -> a.getEventId() != null)
                    .map(AlarmTracking::getEventId).collect(Collectors.toList());

            alerter.dismissAlarms(alarmIds);

            // Deletion runs after dismissal inside a new transaction that rolls back on any
            // Throwable, so if dismissal throws, no records are deleted.
            gr.remove(alarmTrackings);

        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     *
     * Removes and Dismisses alarms assocated with DiscoveryItem
     *
     * @param di
     * @throws AlarmTrackingServiceException
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(final DiscoveryItem di)
            throws AlarmTrackingServiceException {

        try {

            // Deletes every record tied to the discovery item's vid, then has the alerter clear
            // EventError321 alarms for that discovery item.
            gr.removeByAttribute(AlarmTracking.class, null, "discoveryItemVid",
                    InventoryTypeService.toVid(di));

            alerter.clearAlarmsForItem(di, EventError321.class);

        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    protected AlarmTracking addTracking(final AlarmTracking.TYPE type, final DiscoveryItem di,
                                        final UnsupportedVersionTrackingAware item, final Long eventId, final String trackingKey)
            throws AlarmTrackingServiceException {

        try {

            // The record keeps both vids, the event id and the tracking key, so later calls can
            // find it by item and tell whether the key changed; added is stamped with the current
            // time.
            AlarmTracking alarmTracking = new AlarmTracking(type)
                    .setDiscoveryItemVid(InventoryTypeService.toVid(di))
                    .setItemVid(InventoryTypeService.toVid(item))
                    .setEventId(eventId)
                    .setKey(trackingKey)
                    .setAdded(DateTime.now());

            return gr.save(alarmTracking);

        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    private void removeTracking(final AlarmTracking alarmTracking)
            throws AlarmTrackingServiceException {

        try {
            // Wraps the single record in an Identifiable array to pass it to the resolver's
            // remove.
            gr.remove(new Identifiable[]{alarmTracking});
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public AlarmTracking getTracking(final AlarmTracking.TYPE type, final UnsupportedVersionTrackingAware item)
            throws AlarmTrackingServiceException {

        try {
            // Matches on both type and itemVid; a null result means no alarm is tracked for this
            // item, and the caller reads that as no alarm raised.
            return gr.getSingleByAttribute(AlarmTracking.class, null,
                    "type", type,
                    "itemVid", InventoryTypeService.toVid(item));
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }


    /**
     *
     * Check if unsupport version alarm exists and remove alarm if item is actively not in non supported state
     *
     * Display UnSupportedVersion alarm if item is in this state.
     *
     * @param di
     * @param item
     * @param trackingKey
     * @param isUnSupportedVersion
     * @param hasChildItem
     * @throws AlarmTrackingServiceException
     */
    public void checkAndDisplayUnSupportedVersionAlarms(final DiscoveryItem di,
                                                        final UnsupportedVersionTrackingAware item,
                                                        final String trackingKey,
                                                        final boolean isUnSupportedVersion,
                                                        final boolean hasChildItem)

            throws AlarmTrackingServiceException {

        AlarmTracking.TYPE trackingType = AlarmTracking.TYPE.UNSUPPORTED_VERSION;

        AlarmTracking alarmTracking = getTracking(trackingType, item);

        boolean alreadyHasAlarm = (alarmTracking != null);

        alerter.l7info("services.alarm.tracking.check", item.getName(), trackingType, trackingKey, isUnSupportedVersion, hasChildItem);


        // remove alarm if particular item is no longer in unsupported state
        if (!isUnSupportedVersion) {
            // The item is supported again: the record is deleted first, then its event is loaded
            // by the stored id and dismissed only if it still exists.
            if (alreadyHasAlarm) {
                alerter.l7info("services.alarm.tracking.remove", item.getName(), alarmTracking.toString());
                removeTracking(alarmTracking);

                Event event = gr.get(Event.class, alarmTracking.getEventId());
                if (event != null) {
                    alerter.dismissAlarm(event);
                }
            }
            return;
        }

        // When a record exists, trackingKey must be non-null here because equals is called on it;
        // a different key means the old alarm is replaced by a new one below.
        boolean hasChangeTrackingKey = alreadyHasAlarm && !trackingKey.equals(alarmTracking.getKey());

        // should we remove another instances of this alarm?
        boolean shouldCleanAlarmForChildItem = hasChildItem && !alreadyHasAlarm;

        // should create new alarm?
        boolean shouldCreateNewAlarm = !alreadyHasAlarm || hasChangeTrackingKey;

        // Worked cases: with no record and hasChildItem true, all records for the discovery item
        // are removed and then an alarm is raised; with a record keyed A and a new key B, all
        // records for the item are removed and then an alarm is raised; with a record whose key is
        // equal, nothing happens; with no record and no child item, an alarm is only raised.
        if (shouldCleanAlarmForChildItem) {
            // clean item alarm for any EventError321 created for given discoveryItem
            removeTracking(di);
        } else if (hasChangeTrackingKey) {
            // clean item alarm for any EventError321 created for given item
            removeTracking(item);
        }

        if (shouldCreateNewAlarm) {
            // Version is unsupported, raise event error 321 and track it.
            Event event = alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY,
                    new EventError321(di, item));
            // The new event's id is saved in the record so that a later check finding the item
            // supported can load and dismiss that event.
            alarmTracking = addTracking(trackingType, di, item, event.getId(), trackingKey);

            alerter.l7info("services.alarm.tracking.add", item.getName(), alarmTracking.toString());
        }
    }

}
