/*
 * Detects jumps of the system clock by keeping its own counter, which scheduled ticks advance by
 * 30 seconds each, and comparing it with the wall clock in a periodic check. When the wall clock
 * runs more than one day ahead of the counter, a persisted setting is set to true and a warning
 * event is raised; acceptTimeChange resets the counter, clears the setting and raises an accepted
 * event.
 */
package com.company.product.services.timecounter.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TimeCounterService
{
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Starts at the wall-clock time of bean creation; between resets only addElapsedTime moves it,
     * so it tracks real elapsed time while ticks arrive on schedule.
     */
    private long dailyTimeMillisCounter = System.currentTimeMillis();

    void addElapsedTime()
    {
        this.dailyTimeMillisCounter += 30000;
    }

    void runPeriodicCheck()
    {
        long currentMillis = System.currentTimeMillis();
        // Example: counter at T+300000 after ten ticks and clock at T+300000+90000000 gives
        // 90000000 ms, above the 86400000 ms day limit; a backward jump gives a negative value and
        // never passes that limit.
        long elapsedSinceStartMillis = currentMillis - this.dailyTimeMillisCounter;
        alerter.l7info("services.time.counter.task.start.run.periodic", currentMillis, elapsedSinceStartMillis);
        try
        {
            if (systemTimeChanged())
            {
                // With the flag already set, a gap still above a day keeps the state; once the gap
                // is a day or less, the change is accepted and the counter restarts.
                if (elapsedSinceStartMillis > 24 * 60 * 60 * 1000)
                {
                    // already changed state
                    return;
                }
                else
                {
                    acceptTimeChange();
                }
            }
            else
            {
                if (elapsedSinceStartMillis > 24 * 60 * 60 * 1000) // one day
                {
                    saveSystemTimeChangedState(Boolean.TRUE.toString());
                    alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, new SystemTimeChangedEvent());
                }
            }
        }
        catch (Throwable t)
        {
            alerter.error(t);
        }
    }

    public void acceptTimeChange()
    {
        try
        {
            this.dailyTimeMillisCounter = System.currentTimeMillis();
            saveSystemTimeChangedState(Boolean.FALSE.toString());
            alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, new SystemTimeChangeAcceptedEvent());
        }
        catch (SettingServiceException e)
        {
            alerter.error(e);
        }
    }

    public void saveSystemTimeChangedState(String value) throws SettingServiceException
    {
        try
        {
            settingsService.setValue("system.time.changed", value);
        }
        catch (Throwable t)
        {
            throw new SettingServiceException(t);
        }
    }

    public Boolean systemTimeChanged() throws SettingServiceException
    {
        try
        {
            return Boolean.parseBoolean(settingsService.getValue("system.time.changed"));
        }
        catch (SettingServiceException e)
        {
            throw new SettingServiceException(e);
        }
    }

}
