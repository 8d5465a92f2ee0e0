package com.company.product.services.transporter.transporterHost;

import static org.junit.Assert.assertEquals;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * Lists transporter nodes from an in-memory database, as the program maps its entities.
 */
public class TransporterHostDaoTest {

    private SessionFactory sessionFactory;
    private TransporterHostDao dao;

    @Before
    public void setUp() throws Exception {
        sessionFactory = new LocalSessionFactoryBuilder(new DriverManagerDataSource("jdbc:h2:mem:transporterNodes;DB_CLOSE_DELAY=-1"))
                .scanPackages("com.company.product")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.cache.use_second_level_cache", "false")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
        dao = new TransporterHostDao();
        Field field = TransporterHostDao.class.getDeclaredField("sessionFactory");
        field.setAccessible(true);
        field.set(dao, sessionFactory);
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        Tenant tenant = new Tenant().setUuid("acme-uuid").setType(Tenant.TYPE.LOCAL_TENANT).setName("acme");
        session.save(tenant);
        session.save(node("assigned", Collections.singletonList(tenant)));
        session.save(node("unassigned", Collections.emptyList()));
        session.flush();
    }

    @After
    public void tearDown() {
        sessionFactory.getCurrentSession().getTransaction().rollback();
        sessionFactory.close();
    }

    private static TransporterHost node(String name, List<Tenant> tenants) {
        TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(name).setDescription("")
                .setHost(name + ".local").setPort(9000).setDataPortRangeStart(9001).setDataPortRangeEnd(9002)
                .setLoadFactor(10).setAdditionalLoadFactor(0).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setTenants(new ArrayList<>(tenants)).setStateInfo(StateInfo.createAfterInitialCreationState())
                .setLocal(false).setMonitorAddressChanges(false).setPreventModification(false).setFirewalled(false)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        th.applyEditChanges();
        return th;
    }

    @Test
    public void criteriaOnAJoinedCollectionCountAndListTheMatches() throws Exception {
        Filter filter = Filter.create(FilterCriterion.create(FilterCriterion.alias("tenants", "name"), FilterCriterion.TYPE.EQ, "acme"))
                .setAliases(Collections.singleton("tenants"));

        ListResult result = dao.getNodes(filter);

        assertEquals(1, result.getTotalCount().intValue());
        assertEquals("assigned", ((TransporterHost) result.getList().get(0)).getName());
    }
}
