/*
 * Lists roles with their tenant details and the number of non-deleted users assigned to each,
 * using read-only Hibernate queries. getRoles and countRoles both go through createQuery, which
 * builds the same FROM, WHERE, GROUP BY and HAVING text from a GetRoleListRequest and differs only
 * in the select list and in sorting, so a page and its total match the same filter. Each call
 * fills a fresh parameter map while appending query text, and binds every entry once the text is
 * complete. getRolesForUserFilter is separate: a Criteria query that returns id, name and tenant
 * columns for roles visible to one tenant.
 */
package com.company.product.services.security.role.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDataMiningDao {

  private static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT DISTINCT role.id ";

  /**
   * Each alias matches a RoleBasicDto property because getRoles maps rows with aliasToBean, so an
   * alias renamed without its property breaks the mapping.
   */
  private static final String HQL_QUERY_SELECT_TEMPLATE =
      "SELECT DISTINCT role.id as id, role.name as name, count(user.id) as numberUsers, " +
          "tenant.name as tenantName , role.tenantType as tenantType, role.type as type, " +
          "role.isAdministrator as isAdministrator, tenant.uuid as tenantUuid, tenant.id as tenantId, role.isDisabledByUnsupportedLicense as isDisabledByUnsupportedLicense ";

  /**
   * The deleted-user test sits in the join condition, not in WHERE, so deleted users drop out of
   * count(user.id) while roles with no users still appear with a count of 0.
   */
  private static final String FROM_TEMPLATE =
      "FROM Role as role LEFT OUTER JOIN role.tenant as tenant LEFT OUTER JOIN role.users as user " + "ON (user.state <> :userDeletedState)";

  @Autowired
  protected SessionFactory sessionFactory;

  /**
   * Runs the count variant without paging and counts the returned distinct ids in memory, for
   * example 7 matching roles give 7 whatever page was asked for.
   */
  public int countRoles(GetRoleListRequest request) {
    final Map<String, Object> params = new HashMap<>();
    final Query query = createQuery(request, false, params);
    return query.list().size();
  }


  @SuppressWarnings("unchecked")
  public List<RoleBasicDto> getRolesForUserFilter(String tenantUuid) {
    Criteria criteria = this.sessionFactory.getCurrentSession().createCriteria(Role.class)
        .createAlias("tenant", "tenant", JoinType.LEFT_OUTER_JOIN);

    // A null uuid applies no restriction and returns every role; otherwise the tenant's own roles
    // plus roles whose tenantType is ALL are returned.
    if (tenantUuid != null) {
      criteria.add(Restrictions.or(Restrictions.eq("tenant.uuid", tenantUuid), Restrictions.eq("tenantType", Role.TENANT_TYPE.ALL)));
    }

    criteria.setProjection(Projections.projectionList().add(Projections.property("id"), "id").add(Projections.property("name"), "name")
        .add(Projections.property("tenantType"), "tenantType").add(Projections.property("tenant.name"), "tenantName"))
        .setResultTransformer(Transformers.aliasToBean(RoleBasicDto.class)).setReadOnly(true);

    return criteria.list();
  }


  @SuppressWarnings("unchecked")
  public List<RoleBasicDto> getRoles(GetRoleListRequest request) {
    final Map<String, Object> params = new HashMap<>();
    final Query query = createQuery(request, true, params);
    // Paging is set only on this query, so countRoles still sees the whole matching set; start is
    // the row offset and count the page size.
    query.setResultTransformer(Transformers.aliasToBean(RoleBasicDto.class)).setMaxResults(request.getCount()).setFirstResult(request.getStart());

    return query.list();
  }

  private Query createQuery(GetRoleListRequest request, boolean forSelect, Map<String, Object> params) {

    StringBuilder queryBuilder = new StringBuilder(forSelect ? HQL_QUERY_SELECT_TEMPLATE : HQL_QUERY_COUNT_TEMPLATE);

    queryBuilder.append(FROM_TEMPLATE);

    List<String> whereClauses = new ArrayList<>();

    // Put unconditionally because FROM_TEMPLATE always references :userDeletedState.
    params.put("userDeletedState", User.STATE.DELETED);
    if (!Objects.isNull(request.getRoleName())) {
      whereClauses.add("(lower(role.name) LIKE :roleName)");
      // Wrapping in % and lower-casing gives a case-insensitive substring match, e.g. "Adm"
      // becomes %adm% and matches Administrator.
      params.put("roleName", "%" + request.getRoleName().toLowerCase() + "%");
    }
    // A non-empty tids list wins; tid is read only when tids is null or empty.
    if (!CollectionUtils.isEmpty(request.getTids())) {
      // Roles with no tenant always pass this clause; tenanted roles pass only if their tenant
      // uuid is in the list.
      whereClauses.add("(tenant.id is null OR tenant.id IN (SELECT tenant.id FROM role.tenant as tenant WHERE tenant.uuid IN (:tenantUuids))) ");
      params.put("tenantUuids", request.getTids());
      // The same uuids also limit the tenant type, e.g. ["-1", "x"] allows ALL and NORMAL roles
      // but not MASTER.
      List<Role.TENANT_TYPE> tenantTypes = convertToTenantType(request.getTids());
      whereClauses.add("(role.tenantType IN (:tenantTypes))");
      params.put("tenantTypes", tenantTypes);
    } else if(!Objects.isNull(request.getTid())) {
      whereClauses.add("(tenant.id is null OR tenant.id IN (SELECT tenant.id FROM role.tenant as tenant WHERE tenant.uuid = (:tenantUuid))) ");
      params.put("tenantUuid", request.getTid());
      whereClauses.add("(role.tenantType <> :tenantType)");
      params.put("tenantType", Role.TENANT_TYPE.MASTER);
    }
    if (CollectionUtils.isNotEmpty(whereClauses)) {
      queryBuilder.append(" WHERE ");
      queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
    }

    // Filter fields
    if (!Objects.isNull(request.getName())) {
      queryBuilder.append(CollectionUtils.isNotEmpty(whereClauses) ? " AND " : " WHERE ");
      queryBuilder.append("((lower(role.name) LIKE :name)");
      params.put("name", "%" + request.getName().toLowerCase() + "%");
      // tenantType and tenantName are read only inside this name block, so they have no effect
      // when name is null, and they widen the name match as OR alternatives rather than narrowing
      // it.
      if (!Objects.isNull(request.getTenantType())) {
        queryBuilder.append(" OR (role.tenantType = :filterTenantType)");
        params.put("filterTenantType", request.getTenantType());
      }
      if (!Objects.isNull(request.getTenantName())) {
        queryBuilder.append(" OR (lower(tenant.name) LIKE :tenantName)");
        params.put("tenantName", "%" + request.getTenantName().toLowerCase() + "%");
      }
      queryBuilder.append(")");
    }

    queryBuilder.append(" GROUP BY role.id, tenant.name, tenant.uuid, tenant.id ");

    // -1 means unset; an exact count of 0 or more takes precedence and the from/to range is then
    // ignored.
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
    // Append sorting; the column name is inserted into the query, so only plain identifiers are accepted
    if (forSelect && request.getSortColumnName() != null
        && request.getSortColumnName().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
      // The count query is never sorted since order does not change its row count; a column name
      // that fails the pattern leaves the page unsorted instead of failing.
      queryBuilder.append(" ORDER BY ").append(request.getSortColumnName()).append(request.isSortAsc() ? " ASC " : " DESC ");
    }

    // Create query
    Query query = this.sessionFactory.getCurrentSession().createQuery(queryBuilder.toString());

    query.setReadOnly(true).setCacheable(false);
    // Apply params
    if (!params.isEmpty()) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        // Collections such as tenantUuids and tenantTypes go through setParameterList so Hibernate
        // expands them for the IN clauses; every other value is bound singly.
        if (value instanceof Collection) {
          query.setParameterList(key, (Collection<?>) value);
        } else {
          query.setParameter(key, value);
        }
      }
    }
    return query;
  }

  // "-1" selects roles for all tenants, "0" the master tenant, any other uuid a normal tenant
  private List<Role.TENANT_TYPE> convertToTenantType(List<String> uuids){
    // One type per uuid, in list order, with repeats kept; a null entry makes the string switch
    // throw NullPointerException.
    List<Role.TENANT_TYPE> tenantTypes = new ArrayList<>();
    for(String uuid : uuids){
      switch (uuid){
        case "-1": tenantTypes.add(Role.TENANT_TYPE.ALL);
          break;
        case "0": tenantTypes.add(Role.TENANT_TYPE.MASTER);
          break;
        default: tenantTypes.add(Role.TENANT_TYPE.NORMAL);
      }
    }
    return tenantTypes;
  }
}
