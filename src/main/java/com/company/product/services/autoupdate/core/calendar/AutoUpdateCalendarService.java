/*
 * Turns the stored update schedule into at most one calendar event for the requested range. A
 * blank setting gives an empty list. Any failure, including a value that is neither digits nor a
 * date Joda-Time can parse, is wrapped in AutoUpdateServiceException.
 */
package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Puts the scheduled product update in the calendar. The schedule is the setting
 * {@value SettingsConstants#SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME}, in epoch milliseconds or ISO form.
 */
@Service
public class AutoUpdateCalendarService {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate) throws AutoUpdateServiceException {
        try {
            // Sized for the single event this method can return.
            List<CalendarEvent> events = new ArrayList<>(1);
            String value = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME);
            if (StringUtils.isBlank(value)) {
                return events;
            }
            // All digits means epoch milliseconds, so 86400000 is one day after the epoch.
            // Anything else goes to DateTime.parse, and a value with a leading minus sign also
            // takes that path.
            DateTime scheduled = StringUtils.isNumeric(value) ? new DateTime(Long.parseLong(value)) : DateTime.parse(value);
            // Both ends are inclusive, so a schedule equal to fromDate or toDate is kept.
            if (!scheduled.isBefore(fromDate) && !scheduled.isAfter(toDate)) {
                // An update is shown as an instant: the start and end are the same time, with no
                // actual end date.
                events.add(new CalendarEvent()
                        .setType(CalendarEvent.TYPE.AUTO_UPDATE)
                        .setTitle(Lang.get("calendar.event.autoupdate.title"))
                        .setColorId(CalendarEvent.COLOR_ID.ENABLED)
                        .setStartDate(scheduled)
                        .setEndDate(scheduled)
                        .setHasActualEndDate(false));
            }
            return events;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }
}
