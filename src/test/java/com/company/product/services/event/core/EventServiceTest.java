/*
 * Before each test, builds a fresh Hibernate factory over in-memory H2 for the Event entity and
 * wires a GenericResolver and an EventService to it by reflection. Each test runs inside a
 * transaction that tearDown rolls back before closing the factory. Tests raise events through the
 * service and check which listeners run and how many Event rows are stored.
 */
package com.company.product.services.event.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.LoggingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Raises events through the service over an in-memory H2 database.
 */
public class EventServiceTest {

    /**
     * Unique and carrying two parameters: the item id as the left one and a fixed 1 as the right.
     * The test shows that alarms for item 5 update one row while item 6 gets its own.
     */
    @EventObject(uuid = "0C1F5E3A9B2D4E7F8A6B5C4D3E2F1A0B", id = "test.item.alarm", unique = true)
    public static class ItemAlarm extends AbstractEvent implements ParameterAware {
        private final Long itemId;

        ItemAlarm(Long itemId, String title) {
            this.itemId = itemId;
            setTitle(title);
        }

        @Override
        public Long getLParam() {
            return itemId;
        }

        @Override
        public Long getRParam() {
            return 1L;
        }
    }

    /**
     * Transient and silent; the test checks that raising it stores no Event row.
     */
    @EventObject(uuid = "1D2E3F4A5B6C7D8E9F0A1B2C3D4E5F6A", id = "test.notice", isTransient = true, isSilent = true)
    public static class Notice extends AbstractEvent {
    }

    /**
     * onNotice takes only Notice events, while onAny takes any BasicEvent and always throws.
     * Together they show that one failing listener does not stop the others.
     */
    public static class Listeners {
        final List<String> calls = new ArrayList<>();

        @EventListener
        void onNotice(Notice notice) {
            calls.add("notice");
        }

        @EventListener
        void onAny(BasicEvent event) {
            calls.add("any");
            throw new IllegalStateException("a broken listener");
        }
    }

    private SessionFactory sessionFactory;
    private GenericResolver gr;
    private EventService service;

    /**
     * getDeclaredField looks only at the object's own class, so the named field must be declared
     * there and not in a superclass.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        sessionFactory = new Configuration().addAnnotatedClass(Event.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:events;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
        gr = new GenericResolver();
        inject(gr, "sessionFactory", sessionFactory);
        service = new EventService();
        inject(service, "gr", gr);
        inject(service, "sessionFactory", sessionFactory);
        // A method reference to LoggerFactory.getLogger serves as the LoggingService.
        inject(service, "loggingService", (LoggingService) LoggerFactory::getLogger);
        sessionFactory.getCurrentSession().beginTransaction();
    }

    @After
    public void tearDown() {
        sessionFactory.getCurrentSession().getTransaction().rollback();
        // Closing the factory drops the create-drop schema, so the next test starts with empty
        // tables.
        sessionFactory.close();
    }

    @Test
    public void transientEventReachesListenersOfItsTypesDespiteAFailingOne() throws Exception {
        Listeners listeners = new Listeners();
        service.addListenersForInstance(listeners);
        service.eventInfo(SOURCE.DEFAULT, new Notice());
        // Listener order is not fixed, so the calls are sorted before comparing.
        listeners.calls.sort(null);
        assertEquals(Arrays.asList("any", "notice"), listeners.calls);
        assertEquals(0, (int) gr.getInstanceCount(Event.class));

        service.removeListenersFromInstance(listeners);
        // After removal neither listener runs, so the count stays at 2.
        service.eventInfo(SOURCE.DEFAULT, new Notice());
        assertEquals(2, listeners.calls.size());
    }

    @Test
    public void uniqueAlarmIsUpdatedWhileUndismissedAndLazyOneKeepsIt() throws Exception {
        Event first = service.alarmWarning(SOURCE.DISCOVERY, new ItemAlarm(5L, "first"));
        Event second = service.alarmError(SOURCE.DISCOVERY, new ItemAlarm(5L, "second"));
        // An undismissed unique alarm for the same item is updated in place: the same object comes
        // back with the later title and ERROR severity.
        assertSame(first, second);
        assertEquals("second", second.getTitle());
        assertEquals(SEVERITY.ERROR, second.getSeverity());

        // The lazy variant leaves the existing alarm's title as it was.
        assertEquals("second", service.alarmWarningLazy(SOURCE.DISCOVERY, new ItemAlarm(5L, "third")).getTitle());
        service.alarmError(SOURCE.DISCOVERY, new ItemAlarm(6L, "other item"));
        // Item 6 has different parameters, so it adds a second row.
        assertEquals(2, (int) gr.getInstanceCount(Event.class));

        service.dismissAlarm(first);
        // Once the first alarm is dismissed, a new alarm for item 5 adds a third row instead of
        // updating it.
        service.alarmError(SOURCE.DISCOVERY, new ItemAlarm(5L, "again"));
        assertEquals(3, (int) gr.getInstanceCount(Event.class));
    }
}
