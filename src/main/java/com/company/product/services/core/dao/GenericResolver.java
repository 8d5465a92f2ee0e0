/*
 * Wraps the Hibernate session of the current transaction and offers get, list, count, iterate,
 * save and delete on any mapped class, plus closures that run inside a read-only or writable
 * transaction. Attribute queries go through createCriteria and createConditionCriteria, which turn
 * name, value pairs into one AND or OR junction and apply the Restriction's joins, orders and
 * limit. Filter queries go through createFilterCriteria and toCriterion, which translate each
 * FilterCriterion recursively. With joins, the filter conditions move into an id subquery so the
 * outer query returns each entity once. Every call needs an open transaction, because session()
 * takes the session bound to it.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The data access that the whole program goes through: Hibernate over the current tenant's
 * database. Every method joins the caller's transaction or runs in its own; {@link #read} and
 * {@link #write} run a closure inside one transaction, so the entities it touches stay attached.
 * <p>
 * Attribute queries take their conditions as name, value pairs: a null value matches null, a
 * collection or array matches any of its elements. A {@link Restriction} adds order, row limit,
 * joins, OR instead of AND and case-insensitive equality.
 */
@Repository
@Transactional(readOnly = true)
public class GenericResolver {

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        // getCurrentSession returns the session bound to the transaction that the annotations open
        // or join.
        return sessionFactory.getCurrentSession();
    }

    // Transactions

    public void read(ExecuteClosure closure) throws Exception {
        // Runs in the class-level read-only transaction, so entities loaded by the closure stay
        // attached while it runs.
        closure.execute();
    }

    public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return closure.execute();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void write(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void write(Runnable closure) {
        closure.run();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return closure.execute();
    }

    /**
     * Runs the closure in a transaction of its own, committed whatever the caller's does later.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void writeInNew(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    // Single entities

    public <T> T get(Class<T> clazz, Serializable id) {
        // A null id gives null here instead of being passed to session.get.
        if (id == null) {
            return null;
        }
        return session().get(clazz, id);
    }

    /**
     * The entities of the class with the given ids; ids without a row are skipped.
     */
    public <T> List<T> get(Class<T> clazz, @N Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Passing the collection as the value makes attributeCondition build an IN on the id
        // property.
        return createCriteria(clazz, null, getIdName(clazz), ids).list();
    }

    public <T> List<T> get(Class<T> clazz, @N Long[] ids) {
        return get(clazz, ids == null ? null : Arrays.asList(ids));
    }

    /**
     * True when an entity of the class has the given id.
     */
    public boolean exists(Class clazz, Long id) {
        // Loads the whole entity rather than counting rows.
        return id != null && get(clazz, id) != null;
    }

    /**
     * True when an entity of the class matches all name, value pairs.
     */
    public boolean exists(Class clazz, Object... attributeNameValuePairs) {
        // The pairs count through getInstanceCount, so a collection value matches any of its
        // elements.
        return getInstanceCount(clazz, null, attributeNameValuePairs) > 0;
    }

    public <T> T getByUuid(Class<T> clazz, String uuid) {
        return getSingleByAttribute(clazz, null, "uuid", uuid);
    }

    public <T> T getByName(Class<T> clazz, String name) {
        return getSingleByAttribute(clazz, null, "name", name);
    }

    /**
     * The first entity matching the pairs (in the restriction's order), or null.
     */
    public <T> T getSingleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        Criteria criteria = createCriteria(clazz, restriction, attributeNameValuePairs);
        // Limits the query to one row, so several matches never raise an error and give only the
        // first.
        criteria.setMaxResults(1);
        List<T> list = criteria.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The current persistent state of an entity that may come from another session: the entity
     * itself when this session holds it, else the row with its id, or null when that row is gone.
     * The result may be taken as a subtype of the argument's declared type. A collection gives the
     * list of its elements, each reattached.
     */
    @SuppressWarnings("unchecked")
    public <T extends S, S> T reattach(@N S entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof Collection) {
            List<Object> attached = new ArrayList<>();
            for (Object element : (Collection<?>) entity) {
                attached.add(reattach(element));
            }
            // The list holds the reattached elements, so an element whose row is gone shows up as
            // null.
            return (T) attached;
        }
        Session session = session();
        if (session.contains(entity)) {
            // a lazy proxy is loaded, so it can be read once the session is closed
            Hibernate.initialize(entity);
            return (T) entity;
        }
        // a proxy of a closed session tells its class without being loaded
        Class<T> clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        // Reads the id through the persistence unit, which works for a detached instance. A new
        // entity that has no id gives null.
        Serializable id = (Serializable) sessionFactory.getPersistenceUnitUtil().getIdentifier(entity);
        if (id == null) {
            return null;
        }
        return session.get(clazz, id);
    }

    /**
     * Loads a lazy association or collection, so it can be read once the session is closed.
     */
    public void initialize(@N Object proxy) {
        if (proxy != null) {
            Hibernate.initialize(proxy);
        }
    }

    /**
     * Removes an entity, or each element of a collection, from the session without writing it.
     */
    public void detach(@N Object entities) {
        for (Object entity : toList(entities)) {
            // Entities this session does not hold are skipped, so a detached or new entity passes
            // through unharmed.
            if (session().contains(entity)) {
                session().evict(entity);
            }
        }
    }

    // Lists

    public <T> List<T> getAll(Class<T> clazz) {
        return createCriteria(clazz, null).list();
    }

    public <T> List<T> getAllSortedByName(Class<T> clazz) {
        return createCriteria(clazz, Restriction.NAME_ASC_CI).list();
    }

    public <T> List<T> getSortedByName(Class<T> clazz, Object... attributeNameValuePairs) {
        return createCriteria(clazz, Restriction.NAME_ASC_CI, attributeNameValuePairs).list();
    }

    public <T> List<T> getMultipleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        return createCriteria(clazz, restriction, attributeNameValuePairs).list();
    }

    /**
     * Distinct non-null values of one property.
     */
    public <V> List<V> getUniqueValues(Class clazz, String attribute) {
        // Builds a raw criteria with no joins or orders, so the values come in the order the
        // database returns them.
        return session().createCriteria(clazz)
                .add(Restrictions.isNotNull(attribute))
                .setProjection(Projections.distinct(Projections.property(attribute)))
                .list();
    }

    /**
     * Entities matching the pairs whose name contains the text, ignoring case, sorted by name.
     */
    public <T> List<T> searchByPartialName(Class<T> clazz, @N String text, Object... attributeNameValuePairs) {
        Criteria criteria = createCriteria(clazz, Restriction.NAME_ASC_CI, attributeNameValuePairs);
        // A null or empty text adds no name condition, so every entity that matches the pairs is
        // returned.
        if (text != null && !text.isEmpty()) {
            criteria.add(Restrictions.ilike("name", text, MatchMode.ANYWHERE));
        }
        return criteria.list();
    }

    public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String attribute, String text) {
        return searchSortedByName(clazz, attribute, text, MatchMode.START);
    }

    public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String attribute, String text) {
        return searchSortedByName(clazz, attribute, text, MatchMode.ANYWHERE);
    }

    public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String attribute, String text) {
        return searchSortedByName(clazz, attribute, text, MatchMode.END);
    }

    private <T> List<T> searchSortedByName(Class<T> clazz, String attribute, String text, MatchMode matchMode) {
        Criteria criteria = createCriteria(clazz, Restriction.NAME_ASC_CI);
        // A null text becomes "", which makes the like pattern match every non-null value.
        criteria.add(Restrictions.ilike(attribute, text == null ? "" : text, matchMode));
        return criteria.list();
    }

    /**
     * The page of matching entities and the number of all matches.
     */
    public <T> ListResult<T> getList(Class<T> clazz, Filter filter) {
        int total = getInstanceCount(clazz, filter);
        // A count of 0 skips the page query altogether.
        if (total == 0) {
            return new ListResult<>(0, Collections.emptyList());
        }
        return new ListResult<>(total, listByFilter(clazz, filter));
    }

    /**
     * The page of matching entities, without counting all matches (total is -1).
     */
    public <T> ListResult<T> getListNoTotalCount(Class<T> clazz, Filter filter) {
        return new ListResult<>(-1, listByFilter(clazz, filter));
    }

    // Iteration

    public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
        iterate(createCriteria(clazz, null), callback);
    }

    public <T> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback) {
        iterate(createCriteria(clazz, Restriction.NAME_ASC_CI), callback);
    }

    public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, @N Restriction restriction,
                                               Object... attributeNameValuePairs) {
        iterate(createCriteria(clazz, restriction, attributeNameValuePairs), callback);
    }

    public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter) {
        // Sorted, but with no start or count, so every match is handed over.
        iterate(createFilterCriteria(clazz, filter, true), callback);
    }

    /**
     * Hands the rows over one by one, as the database returns them.
     */
    private <T> void iterate(Criteria criteria, IteratorCallback<T> callback) {
        // A forward-only scroll fetches rows as they are read, so the whole result is never held
        // in one list. The callback runs while the scroll is open, which keeps the session open
        // too.
        try (ScrollableResults results = criteria.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                // Each row of an entity criteria has the root entity as its only column.
                T item = (T) results.get(0);
                callback.process(item);
            }
        }
    }

    // Counting

    public Integer getInstanceCount(Class clazz) {
        // The cast picks the Restriction overload. A bare null would be ambiguous with
        // getInstanceCount(Class, Filter).
        return getInstanceCount(clazz, (Restriction) null);
    }

    public Integer getInstanceCount(Class clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        Criteria criteria = createConditionCriteria(clazz, restriction, attributeNameValuePairs);
        // Counts distinct ids, so a left join that repeats an entity over several rows still
        // counts it once.
        criteria.setProjection(Projections.countDistinct(getIdName(clazz)));
        return ((Number) criteria.uniqueResult()).intValue();
    }

    public Integer getInstanceCount(Class clazz, Filter filter) {
        // Unsorted, because ordering does not change a count.
        Criteria criteria = createFilterCriteria(clazz, filter, false);
        criteria.setProjection(Projections.countDistinct(getIdName(clazz)));
        return ((Number) criteria.uniqueResult()).intValue();
    }

    /**
     * Rows of [category value, count] of the entities matching the pairs, grouped by the category
     * property.
     */
    public List<Object[]> getInstanceCountByCategory(Class clazz, @N Restriction restriction, String categoryAttribute,
                                                     Object... attributeNameValuePairs) {
        Criteria criteria = createConditionCriteria(clazz, restriction, attributeNameValuePairs);
        criteria.setProjection(Projections.projectionList()
                .add(Projections.groupProperty(categoryAttribute))
                .add(Projections.rowCount()));
        // Each row holds the category value first and the count second. A null category value
        // forms a group of its own.
        return criteria.list();
    }

    // Writing

    /**
     * Saves a new entity or the changes of a known one (each element of a collection or array).
     * An entity detached from another session is merged when this session already holds its row;
     * the merged instance is returned then.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> T save(T entity) {
        // Saves each element and returns the argument itself, so an element that was merged is not
        // replaced in it.
        if (entity instanceof Collection || entity instanceof Object[]) {
            for (Object item : toList(entity)) {
                saveOne(item);
            }
            return entity;
        }
        return saveOne(entity);
    }

    private <T> T saveOne(T entity) {
        Session session = session();
        if (session.contains(entity)) {
            // A managed entity needs no call, because its changes are written when the session
            // flushes.
            return entity;
        }
        try {
            session.saveOrUpdate(entity);
            return entity;
        } catch (NonUniqueObjectException e) {
            // saveOrUpdate fails when the session already holds another instance with the same id.
            // merge copies this state onto that instance and returns it.
            return (T) session.merge(entity);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> T saveAndFlush(T entity) {
        T saved = save(entity);
        // Sends the pending SQL now, so database errors show up at this call instead of at commit.
        session().flush();
        return saved;
    }

    /**
     * Deletes an entity, or each element of a collection or array. Entities already gone are
     * skipped.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Object entities) {
        Session session = session();
        for (Object entity : toList(entities)) {
            // Reattaching first gives a detached instance the row's current instance, and null
            // when the row is gone.
            Object attached = reattach(entity);
            if (attached != null) {
                session.delete(attached);
            }
        }
    }

    /**
     * Deletes the entities of the class with the given ids.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Class clazz, Collection<? extends Serializable> ids) {
        // ids must not be null. An id with no row is skipped.
        for (Serializable id : ids) {
            Object entity = get(clazz, id);
            if (entity != null) {
                session().delete(entity);
            }
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAndFlush(Object entities) {
        remove(entities);
        session().flush();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> int removeByAttribute(Class<T> clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        return removeByAttribute(clazz, null, restriction, attributeNameValuePairs);
    }

    /**
     * Deletes the entities matching the pairs, handing each to the callback first; gives how
     * many were deleted.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> int removeByAttribute(Class<T> clazz, @N IteratorCallback<T> beforeRemove, @N Restriction restriction,
                                      Object... attributeNameValuePairs) {
        // Loads every match into memory before deleting, so the callback sees each entity while it
        // is still attached.
        List<T> entities = createCriteria(clazz, restriction, attributeNameValuePairs).list();
        for (T entity : entities) {
            if (beforeRemove != null) {
                beforeRemove.process(entity);
            }
            session().delete(entity);
        }
        // Counts only the entities loaded and deleted here.
        return entities.size();
    }

    // Criteria building

    private Criteria createCriteria(Class clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        Criteria criteria = createConditionCriteria(clazz, restriction, attributeNameValuePairs);
        if (restriction != null) {
            for (Restriction.Order order : restriction.getOrders()) {
                Order hibernateOrder = order.ascending ? Order.asc(order.property) : Order.desc(order.property);
                // Orders are added in the Restriction's list order, so the first order is the
                // primary sort key.
                criteria.addOrder(order.ignoreCase ? hibernateOrder.ignoreCase() : hibernateOrder);
            }
            if (restriction.getMaxResults() != null) {
                criteria.setMaxResults(restriction.getMaxResults());
            }
            if (!restriction.getAliases().isEmpty()) {
                // Left joins repeat the root row once per joined row. This transformer drops the
                // repeats in memory, after the rows are fetched.
                criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
        }
        return criteria;
    }

    private Criteria createConditionCriteria(Class clazz, @N Restriction restriction, Object... attributeNameValuePairs) {
        Criteria criteria = session().createCriteria(clazz);
        if (restriction != null) {
            for (String alias : restriction.getAliases()) {
                // Each alias is named after its association path, so a pair name such as
                // "owner.name" can refer to it.
                criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
            }
        }
        Object[] pairs = attributeNameValuePairs == null ? new Object[0] : attributeNameValuePairs;
        // Checked before building anything. For example, ("status", ACTIVE, "owner", null) gives
        // status = ACTIVE AND owner IS NULL.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("attribute names and values must come in pairs: " + Arrays.toString(pairs));
        }
        boolean ignoreCase = restriction != null && restriction.isIgnoreCaseEq();
        Junction junction = restriction != null && restriction.isDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        for (int i = 0; i < pairs.length; i += 2) {
            junction.add(attributeCondition((String) pairs[i], pairs[i + 1], ignoreCase));
        }
        // With no pairs the junction is left out, so every row matches.
        if (pairs.length > 0) {
            criteria.add(junction);
        }
        return criteria;
    }

    private static Criterion attributeCondition(String name, Object value, boolean ignoreCase) {
        if (value == null) {
            return Restrictions.isNull(name);
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> values = toList(value);
            // An empty list becomes a condition that is always false, because an IN with no values
            // is not valid SQL. So it matches nothing.
            return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
        }
        // Case is ignored only for String values. Other values still compare exactly.
        if (ignoreCase && value instanceof String) {
            return Restrictions.eq(name, value).ignoreCase();
        }
        return Restrictions.eq(name, value);
    }

    private <T> List<T> listByFilter(Class<T> clazz, Filter filter) {
        Criteria criteria = createFilterCriteria(clazz, filter, true);
        criteria.setFirstResult(filter.getStart());
        // Integer.MAX_VALUE stands for no limit, so no maxResults is set.
        if (filter.getCount() < Integer.MAX_VALUE) {
            criteria.setMaxResults(filter.getCount());
        }
        return criteria.list();
    }

    /**
     * The entities matching the filter's criteria. With joined aliases or unique results asked
     * for, the matching ids are selected in a subquery, so each entity comes once and paging
     * counts entities, not join rows.
     */
    private Criteria createFilterCriteria(Class clazz, Filter filter, boolean sorted) {
        Set<String> aliases = new LinkedHashSet<>(filter.getAliases());
        Criteria criteria;
        // Conditions on joined rows run inside a subquery over ids. The outer query has no joins,
        // so each entity appears once and paging counts entities.
        if (!aliases.isEmpty() || filter.isUniqueResults()) {
            String idName = getIdName(clazz);
            DetachedCriteria matching = DetachedCriteria.forClass(clazz, "m");
            for (String alias : aliases) {
                matching.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
            }
            for (FilterCriterion criterion : filter.getCriteria()) {
                matching.add(toCriterion(criterion));
            }
            matching.setProjection(Projections.distinct(Projections.property(idName)));
            // Filter aliases are joined only inside the subquery. Sort aliases below are joined
            // separately on the outer criteria.
            criteria = session().createCriteria(clazz).add(Subqueries.propertyIn(idName, matching));
        } else {
            criteria = session().createCriteria(clazz);
            for (FilterCriterion criterion : filter.getCriteria()) {
                criteria.add(toCriterion(criterion));
            }
        }
        if (sorted) {
            Set<String> sortAliases = new LinkedHashSet<>();
            // getSortsAsc is read at the same index, so both lists must be the same length.
            for (int i = 0; i < filter.getSorts().size(); i++) {
                String property = filter.getSorts().get(i);
                int dot = property.indexOf('.');
                // Joins the part before the first dot once per sort. A sort such as "owner.name"
                // joins "owner".
                if (dot > 0 && sortAliases.add(property.substring(0, dot))) {
                    criteria.createAlias(property.substring(0, dot), property.substring(0, dot), JoinType.LEFT_OUTER_JOIN);
                }
                Order order = filter.getSortsAsc().get(i) ? Order.asc(property) : Order.desc(property);
                // Every filter sort ignores case.
                criteria.addOrder(order.ignoreCase());
            }
        }
        return criteria;
    }

    /**
     * Translation of one filter condition into a Hibernate criterion.
     */
    static Criterion toCriterion(FilterCriterion criterion) {
        FilterCriterion.TYPE type = criterion.getType();
        String name = criterion.getName();
        // The first value serves the single-value types. IN, NIN and BETWEEN use the whole list.
        Object value = criterion.getValue();
        List<Object> values = criterion.getValues();
        switch (type) {
            case AND:
            case OR:
                Junction junction = type == FilterCriterion.TYPE.AND ? Restrictions.conjunction() : Restrictions.disjunction();
                for (FilterCriterion child : criterion.getCriteria()) {
                    junction.add(toCriterion(child));
                }
                return junction;
            case EQ:
                return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
            case NEQ:
                // SQL <> is never true for a null column, so nulls are added back with an explicit
                // OR. A null value gives IS NOT NULL instead.
                return value == null ? Restrictions.isNotNull(name)
                        : Restrictions.or(Restrictions.ne(name, value), Restrictions.isNull(name));
            case IEQ:
                return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value).ignoreCase();
            case INEQ:
                return value == null ? Restrictions.isNotNull(name)
                        : Restrictions.or(Restrictions.not(Restrictions.eq(name, value).ignoreCase()), Restrictions.isNull(name));
            case GT:
                return Restrictions.gt(name, value);
            case GTE:
                return Restrictions.ge(name, value);
            case LT:
                return Restrictions.lt(name, value);
            case LTE:
                return Restrictions.le(name, value);
            case IN:
                return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
            case NIN:
                // Excluding nothing matches every row. A non-empty NIN also keeps rows whose
                // column is null.
                return values.isEmpty() ? Restrictions.sqlRestriction("1=1")
                        : Restrictions.or(Restrictions.not(Restrictions.in(name, values)), Restrictions.isNull(name));
            case NULL:
                return Restrictions.isNull(name);
            case NOT_NULL:
                return Restrictions.isNotNull(name);
            case LIKE:
                return Restrictions.like(name, String.valueOf(value), MatchMode.ANYWHERE);
            case ILIKE:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE);
            case INOTLIKE:
                // Rows whose column is null are kept, because NOT LIKE alone would drop them.
                return Restrictions.or(Restrictions.not(Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE)),
                        Restrictions.isNull(name));
            case ISTARTWITH:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.START);
            case IENDWITH:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.END);
            case BETWEEN:
                // Both bounds are inclusive. For example, values [18, 65] match 18 through 65.
                if (values.size() != 2) {
                    throw new IllegalArgumentException("BETWEEN needs two values: " + criterion);
                }
                return Restrictions.between(name, values.get(0), values.get(1));
            default:
                throw new FeatureNotSupportedException("unsupported filter type: " + type);
        }
    }

    private String getIdName(Class clazz) {
        // Fails for a class that Hibernate does not map.
        return sessionFactory.getClassMetadata(clazz).getIdentifierPropertyName();
    }

    private static List<Object> toList(@N Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            // A collection is copied, so it can change later without affecting the caller's loop.
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            // An array gives a fixed-size view of the same elements.
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }
}
