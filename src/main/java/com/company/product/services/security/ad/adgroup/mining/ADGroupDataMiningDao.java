/*
 * Builds one HQL query over AD groups, joined to their role, tenants, domain and non-deleted
 * users, from the filters of a GetADGroupListRequest. The query runs either as a paged list of
 * ADGroupInfoDto rows or as a count. Both public methods go through createQuery, which assembles
 * WHERE, HAVING and optional ORDER BY text while collecting named parameters in a map, then binds
 * them all to a read-only query on the current Hibernate session. The select form returns
 * per-group user counts with role and tenant columns, while the count form selects only group ids
 * and counts the rows returned.
 */
package com.company.product.services.security.ad.adgroup.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Data layer for {@link AdGroupDataMiningService}.
 */

@Repository
public class ADGroupDataMiningDao {

  @Autowired protected SessionFactory sessionFactory;

  /**
   * Count form selects only the group id; with the same GROUP BY as the select form, each returned
   * row stands for one matching group.
   */
  private static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT DISTINCT adGroup.id ";

  /**
   * Each alias must match an ADGroupInfoDto property, since aliasToBean sets bean properties by
   * alias; numberUsers counts the joined non-deleted user rows per group.
   */
  private static final String HQL_QUERY_SELECT_TEMPLATE =
      "SELECT DISTINCT adGroup.id as id, adGroup.descriptiveName as name, adGroup.state as "
          + "state, count(user.id) as numberUsers, role.id as roleId, "
          + "role.name as roleName, role.isDisabledByUnsupportedLicense as isRoleDisabledByUnsupportedLicense, role"
          + ".tenantType as "
          + "roleTenantType, roleTenant.name as roleTenantName, tenant.uuid as tenantUuid, tenant.id as tenantId, "
          + "tenant.name as tenantName, adDomain.state as adDomainState ";

  /**
   * The user condition sits in the ON clause rather than WHERE, so a group whose users are all
   * deleted still appears, with a count of zero; the inner join on role leaves out groups without
   * a role.
   */
  private static final String FROM_TEMPLATE =
      "FROM ADGroup as adGroup LEFT OUTER JOIN adGroup.adDomain as adDomain " +
          "INNER JOIN adGroup.role as role LEFT OUTER JOIN role.tenant as roleTenant "
          + "LEFT OUTER JOIN adGroup.tenant as tenant LEFT OUTER JOIN adGroup.users as user "
          + "ON (user.adGroup = adGroup AND user.state <> :userDeletedState)";

  // Sort column is concatenated into the query, so only plain (dotted) identifiers are accepted.
  private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

  /**
   * Paging is applied after the query is built: start is the row offset and count the maximum
   * rows, so start 20 and count 10 return rows 21 to 30 in the chosen sort order.
   */
  @SuppressWarnings("unchecked")
  public List<ADGroupInfoDto> getADGroupsByCriteria(GetADGroupListRequest request) {

    Map<String, Object> params = new HashMap<>();
    Query query = createQuery(request, true, params);

    query.setResultTransformer(Transformers.aliasToBean(ADGroupInfoDto.class))
        .setMaxResults(request.getCount())
        .setFirstResult(request.getStart());

    return query.list();
  }

  /**
   * Fetches the ids without paging or sorting and takes the list size, so the total follows
   * exactly the same filters as getADGroupsByCriteria.
   */
  public int countADGroups(GetADGroupListRequest request) {
    Map<String, Object> params = new HashMap<>();

    Query query = createQuery(request, false, params);
    return query.list().size();
  }

  /**
   * Both query forms share every filter so list and total agree; params is filled as clauses are
   * added, and each key must match a colon placeholder written into the text.
   */
  private Query createQuery(GetADGroupListRequest request, boolean forSelect,
      Map<String, Object> params) {

    StringBuilder queryBuilder =
        new StringBuilder((forSelect) ? HQL_QUERY_SELECT_TEMPLATE : HQL_QUERY_COUNT_TEMPLATE);
    queryBuilder.append(FROM_TEMPLATE);

    List<String> whereClauses = new ArrayList<>();
    // With no state filter, deleted groups are excluded; with one, only that exact state matches,
    // so asking for DELETED returns deleted groups.
    if (request.getState() == null) {
      whereClauses.add("(adGroup.state <> :state)");
      params.put("state", ADGroup.STATE.DELETED);
    } else {
      whereClauses.add("(adGroup.state = :state)");
      params.put("state", request.getState());
    }
    // Bound every time because the user join in FROM_TEMPLATE refers to it in both query forms.
    params.put("userDeletedState", User.STATE.DELETED);

    if (!Objects.isNull(request.getTid())) {
      whereClauses.add("(tenant.uuid = :tenantUuid)");
      params.put("tenantUuid", request.getTid());
    }

    if (!CollectionUtils.isEmpty(request.getRoleIds())) {
      whereClauses.add("(role.id IN (:roldIds))");
      params.put("roldIds", request.getRoleIds());
    }

    // Tenant ids hold two markers: "-1" anywhere turns the tenant filter off, and "0" selects
    // groups without a tenant. For example ["0","abc"] gives uuid IN (abc) OR null, ["0"] gives
    // only null tenants, and ["abc"] gives IN (abc).
    if (!CollectionUtils.isEmpty(request.getTenantIds())) {
      boolean getALl = request.getTenantIds().stream().anyMatch(t -> t.equals("-1"));
      if (!getALl) {
        boolean getMaster = request.getTenantIds().stream().anyMatch(t -> t.equals("0"));
        List<String> tenantIds = request.getTenantIds().stream()
            .filter(t -> !t.equals("-1") && !t.equals("0")).collect(Collectors.toList());
        if (getMaster && tenantIds.size() > 0) {
          whereClauses.add("(tenant.uuid IN (:tenantIds) OR tenant.uuid is null ) ");
          params.put("tenantIds", tenantIds);
        } else if (getMaster) {
          whereClauses.add("(tenant.uuid is null ) ");
        } else if (tenantIds.size() > 0) {
          whereClauses.add("(tenant.uuid IN (:tenantIds))");
          params.put("tenantIds", tenantIds);
        }
      }
    }

    // Case-insensitive substring match ANDed with the other filters; for example "Ops" binds
    // "%ops%".
    if (!Objects.isNull(request.getName())) {
      whereClauses.add("(lower(adGroup.descriptiveName) LIKE :name)");
      params.put("name", "%" + request.getName().toLowerCase() + "%");
    }

    if (CollectionUtils.isNotEmpty(whereClauses)) {
      queryBuilder.append(" WHERE ");
      queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
    }

    // The search fields form one parenthesised OR group ANDed onto the rest, so a group matches if
    // any given field matches; role name, tenant type and tenant name are read only when
    // searchName is set.
    if (!Objects.isNull(request.getSearchName())) {
      queryBuilder.append(CollectionUtils.isNotEmpty(whereClauses) ? " AND " : " WHERE ");
      queryBuilder.append("((lower(adGroup.descriptiveName) LIKE :searchName)");
      params.put("searchName", "%" + request.getSearchName().toLowerCase() + "%");

      if (!Objects.isNull(request.getRoleName())) {
        queryBuilder.append(" OR (lower(role.name) LIKE :roleName)");
        params.put("roleName", "%" + request.getRoleName().toLowerCase() + "%");
      }

      if (!Objects.isNull(request.getTenantType())) {
        queryBuilder.append(" OR (role.tenantType = :tenantType)");
        params.put("tenantType", request.getTenantType());
      }

      if (!Objects.isNull(request.getTenantName())) {
        queryBuilder.append(" OR (lower(tenant.name) LIKE :tenantName)");
        params.put("tenantName", "%" + request.getTenantName().toLowerCase() + "%");
      }
      queryBuilder.append(")");
    }

    // Grouping by the non-aggregate columns lets count(user.id) be computed per group; the count
    // form uses the same grouping so its rows line up with the select's.
    queryBuilder.append(
        " GROUP BY adGroup.id, role.id, role.name, role.tenantType, roleTenant" + ".name, tenant"
            + ".uuid, tenant.id, tenant.name, adDomain.state ");

    // -1 means unset. An exact user count wins over the from/to range; otherwise from 2 and to 5
    // give HAVING count >= 2 AND count <= 5, and either bound alone gives a single condition.
    if (request.getNumberOfUsers() > -1) {

      queryBuilder.append(" HAVING (count(user.id) = :numberUser) ");
      params.put("numberUser", request.getNumberOfUsers());

    } else if (request.getNumberUserFrom() > -1 || request.getNumberUserTo() > -1) {

      List<String> havingClauses = new ArrayList<>(2);
      if (request.getNumberUserFrom() > -1) {
        havingClauses.add(" (count(user.id) >= :numberUserFrom)");
        params.put("numberUserFrom", request.getNumberUserFrom());
      }

      if (request.getNumberUserTo() > -1) {
        havingClauses.add(" (count(user.id) <= :numberUserTo)");
        params.put("numberUserTo", request.getNumberUserTo());
      }
      queryBuilder.append(" HAVING ");
      queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
    }

    // Sorting applies only to the select form and only when the column matches
    // SORT_COLUMN_PATTERN; otherwise no ORDER BY is added.
    if (forSelect && request.getSortColumnName() != null
        && SORT_COLUMN_PATTERN.matcher(request.getSortColumnName()).matches()) {
      queryBuilder.append(" ORDER BY ").append(request.getSortColumnName())
          .append(request.isSortAsc() ? " ASC " : " DESC ");
    }

    Query query = sessionFactory.getCurrentSession().createQuery(queryBuilder.toString());
    // Entities loaded are not tracked for changes, and results are kept out of the query cache.
    query.setReadOnly(true).setCacheable(false);

    if (!params.isEmpty()) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        // Collections such as role ids and tenant ids must be bound as lists so the IN (...)
        // placeholders expand to one value per element.
        if (value instanceof Collection) {
          query.setParameterList(key, (Collection) value);
        } else {
          query.setParameter(key, value);
        }
      }
    }
    return query;
  }
}
