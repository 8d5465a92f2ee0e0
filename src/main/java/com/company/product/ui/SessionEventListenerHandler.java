/*
 * Keeps the session idle timeout in step with the system.auth.logout.delay setting, in minutes,
 * and logs session creation and destruction. The Spring bean loads the setting in init and updates
 * it on each matching SettingChangedEvent, writing into static volatile fields. The nested
 * SessionEventListener holds no reference to the bean and reads those statics instead. Until init
 * runs, the delay is 0 and nothing is logged.
 */
package com.company.product.ui;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SessionEventListenerHandler {

    @Autowired
    private EventService eventService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Static so nested listener instances can read it without an injected bean. Volatile so that a
     * delay written by a setting change is visible to threads handling new sessions.
     */
    private static volatile int logoutDelay = 0;
    private static volatile Logger logger;

    @PostConstruct
    private void init() {
        eventService.addListenersForInstance(this);

        logger = alerter.getLogger();

        loadSetting();
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {

        if (!event.is("system.auth.logout.delay")) {
            return;
        }
        // A null new value resets the delay to 0. Non-numeric text makes parseInt throw, and the
        // previous delay is kept.
        logoutDelay = event.getNewValue() == null ? 0 :Integer.parseInt(event.getNewValue());

    }

    private void loadSetting() {

        // Load setting
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {

                String delay = settingsService.getValue("system.auth.logout.delay");
                logoutDelay = delay != null ? Integer.parseInt(delay) : 0;

                return null;
            }
        }.runAsMasterSystemNoException();

    }

    public static class SessionEventListener implements HttpSessionListener {

        @Override
        public void sessionCreated(HttpSessionEvent se) {

            HttpSession session = se.getSession();
            if (session != null) {
                // Converts minutes to the seconds that setMaxInactiveInterval expects; for
                // example, a delay of 15 gives 900. The delay is read at creation, so a change
                // affects only sessions created afterwards.
                session.setMaxInactiveInterval(60 * logoutDelay);
                log("ui.session.http.session.created", se);
            }
        }

        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            log("ui.session.http.session.destroyed", se);
        }

        private void log(String key, HttpSessionEvent se) {
            // Reads the volatile logger once, so the null check and the call use the same value.
            Logger localLogger = logger;
            if (localLogger != null) {
                localLogger.info(Lang.get(key, new Object[]{se.getSession().getId()}));
            }
        }
    }
}
