/*
 * Lists and counts discovery items on PostgreSQL. Both queries read one UNION ALL of subqueries,
 * one per entry in the inherited integrations map, each built from the request's search text. The
 * list query numbers the rows with row_number() in the requested sort order and keeps one window
 * of them. The count query runs COUNT(*) over the same union. Both bind searchText only when it is
 * non-blank, and the list rows come back through an inner transformer that fills four DTO fields.
 */
package com.company.product.services.inventory.mining.integration.postgresql;

import com.company.product.services.inventory.mining.InventoryMiningDao;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.stereotype.Repository;

@Repository
public class PostgreSqlInventoryMiningDao extends InventoryMiningDao {

    /**
     * The %s receives the sort column and direction for the row_number window; the caller appends
     * the FROM source and the outer window filter. The selected columns must stay in the order the
     * transformer reads by index.
     */
    private static final String SELECT_DISCOVERY_ITEMS_TEMPLATE =
            "Select * from (SELECT id as id, name as name, MASTERTENANTVID as MASTERTENANTVID, TYPE as TYPE, " +
                    "row_number() OVER (ORDER BY %s) as rownum " +
                    "FROM ";

    /**
     * Matches one bare identifier: a letter or underscore, then letters, digits or underscores.
     * For example, 'name' passes, while 'name desc' and 'id;x' do not.
     */
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Subqueries are joined in the map's iteration order, and each one must expose the id, name,
     * MASTERTENANTVID and TYPE columns the template selects.
     */
    private String buildFromClause(GetDiscoveryItemListRequest request) {
        List<String> subQueries = integrations.values()
                .stream()
                .map(item -> item.buildQuery(request.getSearchText()))
                .collect(Collectors.toList());
        return String.join(UNION_ALL, subQueries);
    }

    @Override
    public List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount) {
        // the sort column is spliced into the SQL, so only plain column names are accepted
        String sort = String.valueOf(request.getFilter().getSort());
        // Any value that is not a bare identifier falls back to id; for example, a sort of 'name
        // DESC' becomes id.
        if (!SORT_COLUMN_PATTERN.matcher(sort).matches()) {
            sort = "id";
        }
        // The sort is applied both inside the window and on sub_select. The final ORDER BY rownum
        // is what fixes the order of the returned rows.
        StringBuilder queryBuilder = new StringBuilder(String.format(SELECT_DISCOVERY_ITEMS_TEMPLATE,
                sort + " " + (request.getFilter().getSortAsc() ? "ASC" : "DESC")))
                .append(" ( ").append(buildFromClause(request)).append(" ) as sub_select ")
                .append(" order by " + sort + " ")
                .append(request.getFilter().getSortAsc() ? "ASC" : "DESC").append(" ) as results ")
                .append("WHERE rownum > :start AND rownum <= :end ")
                .append("ORDER BY rownum ");

        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        if (StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }
        nativeQuery.setParameter("start", request.getFilter().getStart());
        // The window keeps rownum start+1 through end, with end clamped to totalCount. For
        // example, start 40, count 20 and total 50 give rows 41 to 50.
        nativeQuery.setParameter("end", Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()));
        return nativeQuery
                .setResultTransformer(new DiscoveryItemInfoTransformer())
                .list();
    }

    @Override
    public long countDiscoveryItems(GetDiscoveryItemListRequest request) {
        StringBuilder queryBuilder = new StringBuilder("SELECT COUNT(*) FROM ")
                .append(" ( ").append(buildFromClause(request)).append(" ) as counting ");
        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        if (StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }
        // COUNT(*) returns a single row. Its value may arrive as BigInteger or Integer, and both
        // are handled; any other type fails the cast.
        Object o = nativeQuery.list().get(0);
        return o instanceof BigInteger ? ((BigInteger) o).longValue() : ((Integer) o).intValue();
    }

    /**
     * Reads columns by position, not alias: 0 is id, 1 name, 2 MASTERTENANTVID, 3 TYPE, and rownum
     * at 4 is ignored. The id may arrive as BigInteger or Long, depending on the column type.
     */
    private class DiscoveryItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            return new DiscoveryItemMiningDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : ((Long)tuple[0]).longValue())
                    .setName((String) tuple[1])
                    .setMasterVid((String) tuple[2])
                    .setType((String) tuple[3]);
        }

        @Override
        public List transformList(List collection) {
            return collection;
        }
    }
}
