/*
 * Builds and runs Hibernate HQL queries over TransporterHost entities, either changing one host's
 * type or returning a filtered, sorted and paged list together with its total count. getNodes
 * assembles matching COUNT and SELECT strings from a Filter's aliases, criteria and sorts, and
 * buildWhereClause turns the criteria, recursively for AND/OR groups, into literal HQL text. Both
 * methods use the current session of the injected SessionFactory, so callers must run inside an
 * open session.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TransporterHostDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Custom sort precedence for the type column: a host's position in this array, plus one, is
     * its sort key, so PHYSICAL sorts first and VMAGENT last in ascending order.
     */
    private static TransporterHost.TYPE[] typesOrder = { TransporterHost.TYPE.PHYSICAL,
                                                        TransporterHost.TYPE.AWS,
                                                        TransporterHost.TYPE.GENERIC,
                                                        TransporterHost.TYPE.UNIVERSAL,
                                                        TransporterHost.TYPE.NUTANIX,
                                                        TransporterHost.TYPE.VMWARE,
                                                        TransporterHost.TYPE.VMAGENT
    };

    /**
     * Runs as a bulk HQL update, so TransporterHost instances already loaded in the current
     * session keep their old type until refreshed.
     */
    public void changeType(Long transporterId, TransporterHost.TYPE newType) {
        sessionFactory.getCurrentSession().createQuery("update TransporterHost set type = :type WHERE id = :id")
                .setParameter("type", newType)
                .setParameter("id", transporterId)
                .executeUpdate();
    }

    /**
     * Returns the total match count plus one page of hosts; any failure, including a rejected
     * criterion, comes back wrapped in TransporterServiceException.
     */
    public ListResult getNodes(Filter filter) throws TransporterServiceException {
        try {
            StringBuilder selectQueryBuilder = new StringBuilder();
            StringBuilder countQueryBuilder = new StringBuilder();

            countQueryBuilder.append("SELECT COUNT(*) FROM TransporterHost th");

            selectQueryBuilder.append("SELECT th FROM TransporterHost th");

            // The count query gets the same joins and WHERE text as the select query, so the total
            // matches the rows the select would page over.
            if (filter.getAliases() != null) {
                for (String alias : filter.getAliases()) {
                    selectQueryBuilder.append(" LEFT JOIN ").
                            append("th.").append(alias).
                            append(" ").append(alias);
                    countQueryBuilder.append(" LEFT JOIN ").
                            append("th.").append(alias).
                            append(" ").append(alias);
                }
            }

            if (filter.getCriteria() != null) {
                String whereClause = buildWhereClause(filter.getCriteria());
                // An empty clause appends nothing, so a criteria list that yields no text leaves
                // both queries unfiltered.
                if (whereClause.length() > 0) {
                    selectQueryBuilder.append(" WHERE ").append(whereClause);
                    countQueryBuilder.append(" WHERE ").append(whereClause);
                }
            }

            // getSorts() is used without a null check, and getSortsAsc() must hold at least one
            // entry per sort name or the loop fails on get(i).
            if (!filter.getSorts().isEmpty()) {
                selectQueryBuilder.append(" ORDER BY ");
            }
            List<Boolean> sortsAsc = filter.getSortsAsc();
            for (int i = 0; i < filter.getSorts().size(); i++) {
                if (i > 0) {
                    selectQueryBuilder.append(", ");
                }
                if ("type".equals(filter.getSorts().get(i))) {
                    // Sort types by their position in typesOrder instead of by ordinal
                    selectQueryBuilder.append("CASE");
                    for (int j = 0; j < typesOrder.length; j++) {
                        // Compares the stored ordinal directly; for example typesOrder[2] is
                        // GENERIC, giving "WHEN type = <GENERIC's ordinal> THEN 3".
                        selectQueryBuilder.append(" WHEN type = ").append(typesOrder[j].ordinal()).append(" THEN ").append(j + 1);
                    }
                    selectQueryBuilder.append(" END");
                } else {
                    selectQueryBuilder.append(filter.getSorts().get(i));
                }
                selectQueryBuilder.append(sortsAsc.get(i) ? " ASC " : " DESC ");
            }

            Query query = sessionFactory.getCurrentSession().
                    createQuery(countQueryBuilder.toString()).
                    setReadOnly(true).
                    setCacheable(false);

            long totalCount = 0;
            // The count runs first so an empty result can return early without running the select.
            totalCount = ((Long) query.getSingleResult()).longValue();
            if (totalCount == 0L) {
                // The long total is narrowed to int for ListResult.
                return new ListResult((int) totalCount, Collections.EMPTY_LIST);
            }

            // Paging comes straight from the filter: getStart() is the first row offset and
            // getCount() the page size.
            query = sessionFactory.getCurrentSession().
                    createQuery(selectQueryBuilder.toString()).
                    setReadOnly(true).
                    setCacheable(false).setFirstResult(filter.getStart()).
                    setMaxResults(filter.getCount());

            List<TransporterHost> result = query.list();
            return new ListResult((int) totalCount, result);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Criteria at the top level are joined with AND; each one writes literal values into the HQL
     * instead of bind parameters.
     */
    private String buildWhereClause(List<FilterCriterion> filterCriterions) {
        StringBuilder whereClauseBuilder = new StringBuilder();

        for (int i = 0; i < filterCriterions.size(); i++) {
            FilterCriterion fc = filterCriterions.get(i);

            switch (fc.getType()) {
                case EQ:
                    whereClauseBuilder.append(fc.getName()).append(" = ")
                            .append(fc.getValue().getClass().isEnum() ? ((Enum) fc.getValue()).ordinal() : ("'" + fc.getValue().toString().replace("'", "''") + "'"));
                    break;
                case IEQ:
                    // Lowercases both sides so the comparison ignores case.
                    whereClauseBuilder.append("LOWER(").append(fc.getName()).append(") = ").append("'").append(fc.getValue().toString().toLowerCase().replace("'", "''")).append("'");
                    break;

                case NEQ:
                    whereClauseBuilder.append(fc.getName()).append(" != ").
                            append(fc.getValue().getClass().isEnum() ? ((Enum) fc.getValue()).ordinal() : ("'" + fc.getValue().toString().replace("'", "''") + "'"));
                    break;

                case ILIKE:
                    // Wraps the lowercased value in % so it matches anywhere in the field; % or _
                    // inside the value still act as wildcards.
                    whereClauseBuilder.append("LOWER(").append(fc.getName()).append(") LIKE ").append("'%").append(fc.getValue().toString().toLowerCase().replace("'", "''")).append("%'");
                    break;

                case AND:
                case OR:
                    if ((fc.getCriteria() != null) && (fc.getCriteria().size() != 0)) {
                        whereClauseBuilder.append(" (");
                        for (int j = 0; j < fc.getCriteria().size(); j++) {
                            // Each child goes through as a one-element list, so it gets no
                            // trailing AND, and nested groups recurse the same way.
                            whereClauseBuilder.append(buildWhereClause(Arrays.asList(fc.getCriteria().get(j))));
                            if (j < fc.getCriteria().size() - 1) {
                                // The separator is the criterion type's string form, giving for
                                // example " (a = 'x' OR b = 'y')".
                                whereClauseBuilder.append(" ").append(fc.getType()).append(" ");
                            }
                        }
                        whereClauseBuilder.append(")");
                    } else {
                        // An AND or OR with no children is rejected; getNodes wraps this in
                        // TransporterServiceException.
                        throw new IllegalArgumentException("Criterion list is empty.");
                    }
                    break;

                case IN:
                    if (fc.getValues() != null && !fc.getValues().isEmpty()) {
                        final StringJoiner stringJoiner = new StringJoiner(", ", "(", ")");
                        for (final Object value : fc.getValues()) {
                            stringJoiner.add(value.getClass().isEnum() ? String.valueOf(((Enum) value).ordinal()) : "'" + value.toString().replace("'", "''") + "'");
                        }
                        whereClauseBuilder.append(fc.getName()).append(" IN ").append(stringJoiner.toString());
                    } else {
                        // An IN with no values becomes an always-false condition, so it matches
                        // nothing instead of producing invalid "IN ()" syntax.
                        whereClauseBuilder.append("1=2");
                    }
                    break;

                default:
                    // Any criterion type not handled above aborts building the whole clause.
                    throw new FeatureNotSupportedException("Unknown filter type " + fc.getType());
            }

            if (i < filterCriterions.size() - 1) {
                whereClauseBuilder.append(" AND ");
            }
        }

        return whereClauseBuilder.toString();
    }
}
