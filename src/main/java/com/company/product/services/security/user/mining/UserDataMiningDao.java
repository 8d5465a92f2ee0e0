/*
 * Runs Hibernate Criteria queries over users for a paged, filtered user list. createCriteria
 * builds the shared joins and filters from a GetUserListRequest, and both public methods reuse it.
 * One projects a row count; the other projects selected user, role, AD group and tenant columns
 * into UserInfoDto beans with paging and optional sorting. Both use the current session of the
 * injected SessionFactory, so they must run where a current session is bound, such as inside a
 * transactional service method.
 */
package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * User data mining dao.
 */
@Repository
public class UserDataMiningDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Count users by criteria
     *
     * @param request
     *            the request
     * @return the result
     */
    public int countUsersByCriteria(GetUserListRequest request) {
        // The count skips the role-tenant join, which only the list projection reads.
        Criteria criteria = createCriteria(request, false);

        criteria.setProjection(Projections.rowCount());
        // rowCount yields a Long, which is narrowed to int here.
        return ((Long) criteria.uniqueResult()).intValue();
    }

    /**
     * Get users by criteria
     *
     * @param request
     *            the request
     * @return the result
     */
    @SuppressWarnings("unchecked")
    public List<UserInfoDto> getUsersByCriteria(GetUserListRequest request) {
        // Joins role.tenant so that the roleTenant.name column can be projected.
        Criteria criteria = createCriteria(request, true);

        // Each alias must match a UserInfoDto property for aliasToBean to fill it. Paging takes
        // count rows starting at offset start, so start 20 and count 10 return the 21st to 30th
        // matches.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("id"), "id")
                .add(Projections.property("login"), "username")
                .add(Projections.property("isAdministrator"), "isAdministrator")
                .add(Projections.property("fullName"), "name")
                .add(Projections.property("type"), "userType")
                .add(Projections.property("state"), "state")
                .add(Projections.property("role.name"), "roleName")
                .add(Projections.property("role.id"), "roleId")
                .add(Projections.property("role.tenantType"), "roleTenantType")
                .add(Projections.property("roleTenant.name"), "roleTenantName")
                .add(Projections.property("adGroup.descriptiveName"), "adGroupName")
                .add(Projections.property("adGroup.state"), "adGroupState")
                .add(Projections.property("tenant.uuid"), "tenantUuid")
                .add(Projections.property("tenant.id"), "tenantId")
                .add(Projections.property("tenant.name"), "tenantName"))
                .setResultTransformer(Transformers.aliasToBean(UserInfoDto.class))
                .setMaxResults(request.getCount())
                .setFirstResult(request.getStart())
                .setReadOnly(true);
        // Without a sort column, row order is left to the database.
        if (request.getSortColumnName() != null) {
            criteria.addOrder(request.isSortAsc() ? Order.asc(request.getSortColumnName()) : Order.desc(request.getSortColumnName()));
        }

        List<UserInfoDto> result = criteria.list();
        return result;
    }

    /**
     * Builds the base query. The role and twoFaInfo inner joins drop users lacking either, AD
     * group and tenant are outer joins, and deleted and system users are always excluded. Every
     * non-null request field adds one more AND condition.
     */
    private Criteria createCriteria(GetUserListRequest request, boolean joinTenantOfRole) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(User.class)
                .createAlias("adGroup", "adGroup", JoinType.LEFT_OUTER_JOIN)
                .createAlias("role", "role", JoinType.INNER_JOIN)
                .createAlias("twoFaInfo", "twoFaInfo", JoinType.INNER_JOIN);

        if (joinTenantOfRole) {
            criteria.createAlias("role.tenant", "roleTenant", JoinType.LEFT_OUTER_JOIN);
        }

        criteria.createAlias("tenant", "tenant", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.ne("state", User.STATE.DELETED))
                .add(Restrictions.ne("type", User.TYPE.SYSTEM));
        // A tid of "0" selects users with no tenant; any other value must equal the tenant uuid.
        if (!Objects.isNull(request.getTid())){
            if (request.getTid().equals("0")){
                criteria.add(Restrictions.isNull("tenant.uuid"));
            } else{
                criteria.add(Restrictions.eq("tenant.uuid", request.getTid()));
            }
        }

        // The free-text term matches if it appears, case-insensitively, anywhere in the login,
        // full name or email; for example "ann" matches the full name "Joanna".
        if (!Objects.isNull(request.getAll())){
            List<Criterion> ress = new ArrayList<Criterion>();
            ress.add(Restrictions.ilike("login", request.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("fullName", request.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("email", request.getAll(), MatchMode.ANYWHERE));
            criteria.add(Restrictions.or(ress.toArray(new Criterion[0])));
        }
        // Name, username and email filters use the same case-insensitive substring match, each on
        // its own column.
        if(!Objects.isNull(request.getName())){
            criteria.add(Restrictions.ilike( "fullName", request.getName(), MatchMode.ANYWHERE));
        }
        if(!Objects.isNull(request.getUsername())){
            criteria.add(Restrictions.ilike( "login", request.getUsername(), MatchMode.ANYWHERE));
        }
        if(!Objects.isNull(request.getEmail())){
            criteria.add(Restrictions.ilike( "email", request.getEmail(), MatchMode.ANYWHERE));
        }

        // A null or empty role id list adds no filter.
        if (CollectionUtils.isNotEmpty(request.getRoldIds())){
            criteria.add(Restrictions.in( "role.id", request.getRoldIds()));
        }
        // The local-user flag takes precedence: when it is set, AD users are excluded and groupId
        // is ignored. Otherwise the user's AD group id must equal groupId.
        if (!Objects.isNull(request.getGroupId()) || request.isLocalUser()){
            if (request.isLocalUser()){
                criteria.add(Restrictions.ne( "type", User.TYPE.ACTIVE_DIRECTORY));
            } else{
                criteria.add(Restrictions.eq( "adGroup.id", request.getGroupId()));
            }
        }
        // Only states in the list pass, in addition to the deleted-state exclusion above.
        if (CollectionUtils.isNotEmpty(request.getStates())){
            criteria.add(Restrictions.in("state", request.getStates()));
        }
        return criteria;
    }

}
