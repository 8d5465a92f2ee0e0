/*
 * Lists, counts and dismisses events and alarms. Dismissal comes in several scopes: by item type
 * and id with an optional severity and search text, by source, by a DataFilter, or one event by
 * id. Listing takes a GetEventsRequest and returns a full page, a plain list or only a count.
 * Alarm snapshots do the same for a single item. Every call throws the checked
 * EventManagementException.
 */
package com.company.product.api.services.event;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.ui.api.filter.DataFilter;

/**
 * Remote API of the events and alarms list.
 */
public interface EventManagement {

    void dismissEvents(ApiConstants.TYPE type, Long id, ApiConstants.EVENT_SEVERITY severity, String searchPhrase)
            throws EventManagementException;

    /**
     * Varargs severities: callers may pass none, one or several, and passing none gives the method
     * an empty array.
     */
    void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam, ApiConstants.EVENT_SEVERITY... severities)
            throws EventManagementException;

    void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException;

    void dismissEvent(Long id) throws EventManagementException;

    String getCustomInfo(Long id) throws EventManagementException;

    AlarmsJobSnapshotDto getCountAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException;

    AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException;

    GetEventsCountResponse getNumberEvents(GetEventsRequest request) throws EventManagementException;

    GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException;

    EventListDto<EventDto> listEvents(GetEventsRequest request) throws EventManagementException;

    /**
     * Takes no filter, unlike the dismiss calls.
     */
    void removeAllEvents() throws EventManagementException;

    EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException;
}
