/*
 * Builds, in one read-only transaction, a snapshot of event data for support use. It loads the
 * undismissed alarms of warning or error severity, turns each into an EventInfo, and asks the data
 * mining service for three distinct-name lists: all events, undismissed only, and the last
 * EVENT_LAST_DAYS days. Each list is stored on the EventSupportData result, which also records the
 * day limit. Any exception raised while collecting is wrapped in EventServiceException, so callers
 * see one checked failure type.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventInfo;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CollectEventSupportDataOperation {

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private GenericResolver gr;

    /**
     * The same value is set as the result's day limit and passed to the last-days query, so the
     * stored limit always matches the window the data was queried with.
     */
    public final static int EVENT_LAST_DAYS = 30;

    /**
     * Collects EventSupportData from db
     *
     * @throws EventServiceException if collecting the data fails.
     */
    @Transactional(readOnly = true)
    public EventSupportData run() throws EventServiceException {
        try {
            EventSupportData res = new EventSupportData().setLastDaysLimit(EVENT_LAST_DAYS);

            // Arguments after the ordering are attribute name/value pairs: dismissed is false,
            // type is ALARM, and severity is either WARNING or ERROR. Rows are ordered by the
            // added attribute in descending order.
            List<Event> undismissedAlarms = gr.getMultipleByAttribute(Event.class, Restriction.desc("added"), "dismissed", false,
                    "type", PlatformEventConstants.TYPE.ALARM, "severity",
                    CollectionUtils.arl(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR));
            res.setUndismissedAlarms(toDto(undismissedAlarms));

            // The first argument is the day window, where null means no window; the boolean
            // selects undismissed events only, as the next calls show.
            List<Object[]> eventIds = eventDataMiningService.getDistinctEventNames(null, false);
            res.setEventIds(eventIds);

            List<Object[]> undismissedIds = eventDataMiningService.getDistinctEventNames(null, true);
            res.setUndismissedEventIds(undismissedIds);

            List<Object[]> eventIdsLastDays = eventDataMiningService.getDistinctEventNames(CollectEventSupportDataOperation.EVENT_LAST_DAYS, false);
            res.setLastDaysEventIds(eventIdsLastDays);

            return res;
        } catch (Exception e) {
            // Catches runtime exceptions as well as checked ones, so callers get a single checked
            // exception type.
            throw new EventServiceException(e);
        }
    }

    private List<EventInfo> toDto(List<Event> events) {
        // The list is pre-sized and filled in query order, so the DTOs keep the
        // descending-by-added order.
        List<EventInfo> dtoList = new ArrayList<>(events.size());

        for (Event event : events) {
            Long lParam = event.getlParam();
            Long rParam = event.getrParam();
            String relatedVid = null;
            // A related vid is built only when both parameters are present. If either is null,
            // relatedVid stays null.
            if (rParam != null && lParam != null) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfo(rParam);
                // A null type info means rParam is not a known inventory type, so no vid is built
                // and relatedVid stays null.
                if (typeInfo != null) {
                    relatedVid = InventoryTypeService.toVid(rParam, lParam);
                }
            }

            EventInfo eventInfo = new EventInfo(event.getName(), event.getTitle(), event.getDescription(),
                    event.getAdded(), event.getJobId(), relatedVid);
            dtoList.add(eventInfo);
        }

        return dtoList;
    }
}
