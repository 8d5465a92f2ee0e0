/*
 * Serves calendar events to remote clients; both public methods delegate to doGetCalendarEvents.
 * That method validates the date window and event cap, then asks each registered
 * CalendarServiceIntegration for running executions, events projected from schedules and finished
 * executions. The results are converted to DTOs, numbered, moved to the client's zone, given
 * missing titles and sorted by start. The cap maxEventCount is shared by all integrations and
 * sources, each being asked only for the room still left. Failures after validation are wrapped in
 * CalendarManagementException.
 */
package com.company.product.services.calendar.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.calendar.CalendarManagement;
import com.company.product.api.services.calendar.CalendarManagementException;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(CalendarManagement.class)
public class CalendarFacade implements CalendarManagement {

    /**
     * Locator from which the set of CalendarServiceIntegration instances is fetched on each
     * request.
     */
    @Autowired
    private IntegrationLocatorService integration;

    // =================================== CalendarManagement ===================================

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_CALENDAR")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_CALENDARS, value = true)
    public ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate,
                                                            DateTime toDate,
                                                            int clientTimeOffsetToUtc,
                                                            Integer maxEventCount) throws CalendarManagementException {
        // With no target item, the schedule list passed on is empty, and untitled events with no
        // target vid keep a null title.
        return doGetCalendarEvents(null, null, null, fromDate, toDate, clientTimeOffsetToUtc, maxEventCount);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_CALENDAR")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_CALENDAR_VIEW, value = true)
    public ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid,
                                                                      ScheduleDto[] currentTargetItemSchedules,
                                                                      String currentTargetItemName,
                                                                      DateTime fromDate,
                                                                      DateTime toDate,
                                                                      int clientTimeOffsetToUtc,
                                                                      Integer maxEventCount)
                                                                                        throws CalendarManagementException {
        // Passes the item's vid, schedules and name so its enabled schedules are projected and its
        // untitled events are named after it.
        return doGetCalendarEvents(currentTargetItemVid,
                                   currentTargetItemSchedules,
                                   currentTargetItemName,
                                   fromDate,
                                   toDate,
                                   clientTimeOffsetToUtc,
                                   maxEventCount);
    }

    // =================================== internals ===================================

    private ListResponse<CalendarEventDto> doGetCalendarEvents(@N String currentTargetItemVid,
                                                               @N ScheduleDto[] currentTargetItemSchedules,
                                                               @N String currentTargetItemName,
                                                               DateTime fromDate,
                                                               DateTime toDate,
                                                               int clientTimeOffsetToUtc, // offset in milliseconds
                                                               @N Integer maxEventCount) throws CalendarManagementException {
        // Bounds are checked before the zone conversion below, which dereferences them.
        ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", new Object[]{"fromDate"});
        ValidationUtils.assertNotNull(toDate, "common.error.empty.value", new Object[]{"toDate"});

        // Offset is in milliseconds and gives a fixed-offset zone, e.g. 3600000 becomes +01:00.
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
        toDate = DatetimeUtils.changeTimezone(toDate, clientZone);

        // Same-day bounds give a difference of 0, so dayCount is 1; the range check below caps the
        // window at 64 days.
        long dayCount = DatetimeUtils.getDateDifferenceDays(fromDate.getMillis(), toDate.getMillis()) + 1; // +1 == include toDate in the difference
        ValidationUtils.assertInRange(dayCount,
                                      1L,
                                      64L,
                                      "common.error.valid.number.range",
                                      new Object[]{"dayCount"});

        // A null cap means the largest allowed value.
        if (maxEventCount == null) {
            maxEventCount = 1024;
        }
        ValidationUtils.assertInRange(maxEventCount,
                                      1,
                                      1024,
                                      "common.error.valid.number.range",
                                      new Object[]{"maxEventCount"});

        try {
            List<CalendarEventDto> result = new ArrayList<>();

            // prepare helper variables, now in clientZone
            DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            Collection<CalendarServiceIntegration> calendarServiceIntegrations = this.integration.getIntegrations(CalendarServiceIntegration.class)
                                                                                            .getIntegrations();
            for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                // Once the shared cap is filled, later integrations are not queried at all.
                if (result.size() >= maxEventCount) {
                    break;
                }

                // 1, get currently running events
                if (fromDate.getMillis() < now.getMillis() && toDate.getMillis() > now.getMillis()) {
                    // Running executions are only relevant when now lies strictly inside the
                    // window.
                    result.addAll(toDto(integration.collectFromRunningTargetItemExecutions(maxEventCount - result.size())));
                }

                // 2, calculate events of schedules
                if (result.size() < maxEventCount && toDate.getMillis() > now.getMillis()) {
                    List<Schedule> schedules = new ArrayList<>();
                    // Null for the general calendar, leaving the list empty.
                    if (currentTargetItemSchedules != null) {
                        for (ScheduleDto dto : currentTargetItemSchedules) {
                            // Disabled schedules contribute no events.
                            if (dto.getEnabled()) {
                                Schedule schedule = DtoHelperService.create(dto);
                                // Periodic schedules get a null reference time; others get the
                                // current time in the schedule's own resolved zone.
                                DateTime referenceTime = schedule.isPeriodic()
                                                                               ? null
                                                                               : DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                                schedule.setReferenceTime(referenceTime);
                                schedules.add(schedule);
                            }
                        }
                    }

                    // Projection starts at the later of now and fromDate, e.g. window Monday to
                    // Friday with now on Wednesday starts at Wednesday now.
                    result.addAll(toDto(integration.calculateFromSchedules(currentTargetItemVid,
                                                                           schedules,
                                                                           now.getMillis() > fromDate.getMillis() ? now : fromDate,
                                                                           toDate,
                                                                           maxEventCount - result.size())));
                }

                // 3, collect finished executions, if previous days needed
                if (result.size() < maxEventCount && fromDate.getMillis() < now.getMillis()) {
                    // Finished executions are looked up from fromDate up to the earlier of now and
                    // toDate.
                    result.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate,
                                                                                            now.getMillis() < toDate.getMillis() ? now : toDate,
                                                                                            (maxEventCount - result.size()))));
                }

                // postprocess result
                for (int i = 0; i < result.size(); i++) {
                    final CalendarEventDto dto = result.get(i);
                    // Ids are reassigned 1..n over the whole list after each integration,
                    // replacing ids set by the integrations. They are assigned before the sort
                    // below, so they follow insertion order rather than start order.
                    dto.setId(i + 1);

                    // convert dates to the client zone
                    dto.setStartDate(dto.getStartDate().withZone(clientZone));
                    dto.setEndDate(dto.getEndDate().withZone(clientZone));

                    // events without a title of their own get the name of the current target item
                    boolean isCurrentTargetItemEvent = currentTargetItemVid != null && dto.getTargetVid() != null && currentTargetItemVid.equals(dto.getTargetVid());
                    // Example: title null and target vid null gives the current item's name; title
                    // null and a vid of another item leaves the title null.
                    if (dto.getTitle() == null && (dto.getTargetVid() == null || isCurrentTargetItemEvent)) {
                        dto.setTitle(currentTargetItemName);
                    }
                }

                // Runs inside the loop, so the combined list is re-sorted after each integration
                // is added.
                result.sort(Comparator.comparing(CalendarEventDto::getStartDate));
            }
            return new ListResponse<>(result);
        } catch (Throwable t) {
            // Only failures inside the try are wrapped; the validation errors above propagate as
            // thrown.
            throw new CalendarManagementException(t);
        }

    }

    /**
     * A null list from an integration becomes an empty collection, so addAll on the result never
     * receives null.
     */
    private Collection<? extends CalendarEventDto> toDto(List<CalendarEvent> list) {
        if (list == null) {
            return Collections.emptyList();
        } else {
            List<CalendarEventDto> result = new ArrayList<>(list.size());
            for (CalendarEvent calendarEvent : list) {
                result.add(toDto(calendarEvent));
            }
            return result;
        }
    }

    /**
     * Copies each field as is, except the two enums, which are converted to the DTO's enum types.
     */
    private CalendarEventDto toDto(CalendarEvent calendarEvent) {
        return new CalendarEventDto().setId(calendarEvent.getId())
                                     .setTitle(calendarEvent.getTitle())
                                     .setStartDate(calendarEvent.getStartDate())
                                     .setEndDate(calendarEvent.getEndDate())
                                     .setHasActualEndDate(calendarEvent.getHasActualEndDate())
                                     .setColorId(DtoHelperService.convertTo(CalendarEventDto.COLOR_ID.class,
                                                                            calendarEvent.getColorId()))
                                     .setTargetVid(calendarEvent.getTargetVid())
                                     .setTargetSubVid(calendarEvent.getTargetSubVid())
                                     .setType(DtoHelperService.convertTo(CalendarEventDto.TYPE.class, calendarEvent.getType()));
    }
}
