/*
 * Runs a generic resolver's list, count and attribute queries against an in-memory H2 database
 * that Hibernate builds once for the whole class from two nested entities: boxes, and parts that
 * belong to a box. Before each test, setUp opens a transaction on the thread-bound session, saves
 * four boxes and three parts tied to the first box, and flushes. tearDown rolls that transaction
 * back, so rows from one test do not carry over to the next. The resolver receives the shared
 * session factory by reflection. An enum maps filter constant names onto Box fields, so UI-style
 * filters can be converted and run as well.
 */
package com.company.product.services.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.company.product.services.aptare.core.log.model.JobExecutionStepLogFilter;
import com.company.product.services.core.dao.FilterCriterion.TYPE;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the resolver's attribute and filter queries against an in-memory H2 database.
 */
public class GenericResolverTest {

    @Entity(name = "Box")
    public static class Box {
        @Id
        @GeneratedValue
        Long id;
        String name;
        Integer size;
        String label;
        /**
         * mappedBy makes Part.box the owning side, so the link is stored from the part alone;
         * setUp sets part.box and never adds to this list.
         */
        @OneToMany(mappedBy = "box")
        List<Part> parts = new ArrayList<>();

        /**
         * Hibernate creates instances through this public no-argument constructor when it loads
         * rows.
         */
        public Box() {
        }

        Box(String name, Integer size, String label) {
            this.name = name;
            this.size = size;
            this.label = label;
        }
    }

    @Entity(name = "Part")
    public static class Part {
        @Id
        @GeneratedValue
        Long id;
        String name;
        @ManyToOne
        Box box;
    }

    public enum BoxFilter implements BasicFilter {
        /**
         * NAME and SIZE address Box columns directly, with no subfield; PART points at the parts
         * collection with "name" as subfield, so a PART criterion filters on the names of a box's
         * parts.
         */
        NAME("name", null), SIZE("size", null), PART("parts", "name");

        private final String field;
        private final String subField;

        BoxFilter(String field, String subField) {
            this.field = field;
            this.subField = subField;
        }

        @Override
        public String getField() {
            return field;
        }

        @Override
        public String getSubField() {
            return subField;
        }

        @Override
        public Object castValue(String value) throws NoSuchFieldException {
            // Converts the text of a UI criterion by way of the type FilterUtils finds for this
            // constant's field and subfield on Box; NoSuchFieldException reaches the caller.
            return FilterUtils.getBasicFilterValue(value, FilterUtils.getClassFilter(field, subField, Box.class));
        }
    }

    /**
     * Static, and so shared by every test; it is built once in createDatabase and closed once in
     * dropDatabase.
     */
    private static SessionFactory sessionFactory;
    private GenericResolver resolver;

    @BeforeClass
    public static void createDatabase() {
        // In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
        // create-drop builds the schema from the two entities and drops it on close. The thread
        // context makes getCurrentSession return the same session to setUp, the tests and tearDown
        // on the JUnit thread.
        sessionFactory = new Configuration().addAnnotatedClass(Box.class).addAnnotatedClass(Part.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:resolver;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
    }

    @AfterClass
    public static void dropDatabase() {
        sessionFactory.close();
    }

    @Before
    public void setUp() throws Exception {
        resolver = new GenericResolver();
        // The resolver's private sessionFactory field is set directly; if that field name changes,
        // every test fails in setUp with NoSuchFieldException.
        Field field = GenericResolver.class.getDeclaredField("sessionFactory");
        field.setAccessible(true);
        field.set(resolver, sessionFactory);
        // The transaction is begun before any save, because a thread-bound current session expects
        // one to be open.
        sessionFactory.getCurrentSession().beginTransaction();
        // alpha is kept so the parts below can point at it; alpine's null label is the row the
        // null-label lookup later finds.
        Box alpha = resolver.save(new Box("Alpha", 10, "red"));
        resolver.save(new Box("alpine", 20, null));
        resolver.save(new Box("Beta", 30, "blue"));
        resolver.save(new Box("gamma", 40, "red"));
        for (String name : Arrays.asList("screw", "screw nut", "bolt")) {
            Part part = new Part();
            part.name = name;
            part.box = alpha;
            resolver.save(part);
        }
        // Flushing sends the inserts to H2, so the queries in each test see these rows inside the
        // same uncommitted transaction.
        sessionFactory.getCurrentSession().flush();
    }

    @After
    public void tearDown() {
        // Rolling back discards every row saved in setUp and ends the thread-bound session, so the
        // next setUp starts with a new session.
        sessionFactory.getCurrentSession().getTransaction().rollback();
    }

    /**
     * Keeps the result order, so the assertions also check sorting.
     */
    private static List<String> names(List<Box> boxes) {
        List<String> names = new ArrayList<>();
        for (Box box : boxes) {
            names.add(box.name);
        }
        return names;
    }

    @Test
    public void filterCriteriaGroupsSortAndPageTheMatches() {
        // Trace: the OR group matches names that start with "al" ignoring case (Alpha, alpine) or
        // equal "gamma" ignoring case (gamma). NIN blue would only remove Beta, and alpine's null
        // label is expected to pass. Sorting size descending then gives gamma 40, alpine 20, Alpha
        // 10.
        Filter filter = Filter.create(
                FilterCriterion.create(null, TYPE.OR).setCriteria(Arrays.asList(
                        FilterCriterion.create("name", TYPE.ISTARTWITH, "AL"),
                        FilterCriterion.create("name", TYPE.IEQ, "GAMMA"))),
                FilterCriterion.create("label", TYPE.NIN, Collections.singletonList("blue")))
                .withSort("size", false);
        ListResult<Box> all = resolver.getList(Box.class, filter);
        assertEquals(3, all.getTotalCount().intValue());
        assertEquals(Arrays.asList("gamma", "alpine", "Alpha"), names(all.getList()));

        // Start 1 and count 1 skip gamma and return only alpine, while the total stays 3.
        ListResult<Box> page = resolver.getList(Box.class, filter.setStart(1).setCount(1));
        assertEquals("the total counts every match, not the page", 3, page.getTotalCount().intValue());
        assertEquals(Collections.singletonList("alpine"), names(page.getList()));

        // Sizes between 15 and 35 give alpine (20) and Beta (30); alpine's null label is expected
        // to pass NEQ red. The expected name order puts alpine before Beta, which plain code-point
        // order would reverse.
        Filter between = Filter.create(FilterCriterion.create("size", TYPE.BETWEEN, Arrays.asList(15, 35)),
                FilterCriterion.create("label", TYPE.NEQ, "red"));
        assertEquals(Arrays.asList("alpine", "Beta"), names(resolver.getList(Box.class, between.withSort("name", true)).getList()));
    }

    @Test
    public void joinedCriteriaCountAndPageEachEntityOnce() {
        // The criterion reads name on the joined parts, and setAliases declares that join. "screw"
        // and "screw nut" both match on Alpha, so a count of 1 means each box is counted once, not
        // once per matching part.
        Filter filter = Filter.create(FilterCriterion.create(FilterCriterion.alias("parts", "name"), TYPE.ILIKE, "SCREW"));
        filter.setAliases(Collections.singleton("parts"));
        ListResult<Box> result = resolver.getList(Box.class, filter);
        assertEquals(1, result.getTotalCount().intValue());
        assertEquals(Collections.singletonList("Alpha"), names(result.getList()));
    }

    @Test
    public void uiFilterIsTranslatedThroughTheFilterConstants() {
        // SIZE GTE "20" keeps alpine 20, Beta 30 and gamma 40, in size order from createSortedBy.
        DataFilter larger = DataFilter.createSortedBy(BoxFilter.SIZE)
                .setCriteria(Collections.singletonList(DataFilterCriterion.create("SIZE", DataFilterCriterion.TYPE.GTE).setValue("20")));
        assertEquals(Arrays.asList("alpine", "Beta", "gamma"),
                names(resolver.getList(Box.class, FilterUtils.convertCriteria(BoxFilter.class, larger)).getList()));

        // Only Alpha has a part containing "nut", and its size 10 also meets the less-than-20
        // criterion.
        DataFilter withNut = DataFilter.createSortedBy(BoxFilter.NAME).setCriteria(Arrays.asList(
                DataFilterCriterion.create("PART", DataFilterCriterion.TYPE.ILIKE).setValue("NUT"),
                DataFilterCriterion.create("size", DataFilterCriterion.TYPE.LT).setValue("20")));
        ListResult<Box> result = resolver.getList(Box.class, FilterUtils.convertCriteria(BoxFilter.class, withNut));
        assertEquals(1, result.getTotalCount().intValue());
        assertEquals(Collections.singletonList("Alpha"), names(result.getList()));
    }

    @Test
    public void stepLogDateFilterTakesADate() {
        // The check is that the converted value is a DateTime equal to one parsed from the same
        // text, not the raw string.
        DataFilter since = DataFilter.createEmpty().setCriteria(Collections.singletonList(
                DataFilterCriterion.create("STARTED", DataFilterCriterion.TYPE.GT).setValue("2026-03-10T00:00:00.000Z")));
        assertEquals(DateTime.parse("2026-03-10T00:00:00.000Z"),
                FilterUtils.convertCriteria(JobExecutionStepLogFilter.class, since).getCriteria().get(0).getValues().get(0));
    }

    @Test
    public void attributePairsMatchNullsCollectionsCaseAndEitherCondition() {
        // A null value matches the row whose label is null, which is alpine only.
        assertEquals(Collections.singletonList("alpine"), names(resolver.getMultipleByAttribute(Box.class, null, "label", null)));
        // A list value matches any of its elements: sizes 10 and 30 exist and 50 does not, so the
        // count is 2.
        assertEquals(2, (int) resolver.getInstanceCount(Box.class, null, "size", Arrays.asList(10, 30, 50)));
        // An empty list is expected to count nothing rather than fail.
        assertEquals(0, (int) resolver.getInstanceCount(Box.class, null, "size", Collections.emptyList()));
        // getByName compares case-sensitively, so "ALPHA" finds nothing, while ignoreCaseEq finds
        // Alpha.
        assertNull(resolver.getByName(Box.class, "ALPHA"));
        assertEquals("Alpha", resolver.getSingleByAttribute(Box.class, Restriction.ignoreCaseEq(), "name", "ALPHA").name);
        // With disjunction, either pair can match: label blue gives Beta and size 40 gives gamma.
        // The names are sorted before comparing because the query sets no order.
        List<String> either = names(resolver.getMultipleByAttribute(Box.class, Restriction.useDisjunction(), "label", "blue", "size", 40));
        Collections.sort(either);
        assertEquals(Arrays.asList("Beta", "gamma"), either);
        // Without a restriction, both pairs must hold on the same row.
        assertTrue(resolver.exists(Box.class, "name", "Beta", "size", 30));
    }
}
