/*
 * Checks event dismissal against an in-memory H2 database whose Event schema Hibernate creates for
 * each test and drops when the factory closes. The DAO receives the factory through a private
 * field declared on its superclass. Each test works inside one thread-bound transaction that is
 * rolled back afterwards. The test saves one dismissible event and one that is not, dismisses with
 * an empty filter, and reloads both to check which was changed.
 */
package com.company.product.services.event.mining.integration.h2;

import static org.junit.Assert.assertEquals;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;

import java.lang.reflect.Field;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dismisses events through the H2 queries over an in-memory H2 database.
 */
public class H2EventDataMiningDaoTest {

    private SessionFactory sessionFactory;
    private H2EventDataMiningDao dao;

    @Before
    public void setUp() throws Exception {
        sessionFactory = new Configuration().addAnnotatedClass(Event.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:miningevents;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
        dao = new H2EventDataMiningDao();
        // getDeclaredField sees only fields declared on that exact class, so the superclass that
        // declares sessionFactory is named here instead of H2EventDataMiningDao.
        Field field = DefaultEventDataMiningDao.class.getDeclaredField("sessionFactory");
        field.setAccessible(true);
        field.set(dao, sessionFactory);
        sessionFactory.getCurrentSession().beginTransaction();
    }

    @After
    public void tearDown() {
        sessionFactory.getCurrentSession().getTransaction().rollback();
        // Rolls back first, then closes the factory, which drops the create-drop schema, so every
        // test starts with empty tables.
        sessionFactory.close();
    }

    @Test
    public void dismissalWithoutCriteriaLeavesTheNotDismissibleEvents() {
        Session session = sessionFactory.getCurrentSession();
        Long dismissible = (Long) session.save(new Event().setName("user.login"));
        // Marked not dismissible; the test expects it to stay undismissed even though the filter
        // has no criteria.
        Long kept = (Long) session.save(new Event().setName("error196").setDismissible(false));
        session.flush();

        dao.dismissEventsWithCriteria(Filter.create());
        // Clearing evicts the saved instances, so the following get calls read the rows back from
        // the database.
        session.clear();

        assertEquals(true, session.get(Event.class, dismissible).getDismissed());
        assertEquals(false, session.get(Event.class, kept).getDismissed());
    }
}
