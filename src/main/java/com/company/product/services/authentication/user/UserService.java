/*
 * Runs Hibernate Criteria queries on User in the current session. notDeleted supplies the state
 * filter and byTenant the tenant filter that most lookups share. Every method turns any Throwable
 * into a UserServiceException, so callers handle a single checked type. Lookups are read-only
 * transactions, changeUserState and resetTwoFaForAllUsers write in a transaction, and save hands
 * the user to the GenericResolver.
 */
package com.company.product.services.authentication.user;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.DatetimeUtils;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and changes users. Users live in the master tenant database, so callers run these methods
 * in the master tenant. Deleted users are left out of every lookup.
 */
@Service
public class UserService {

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public User getById(Long id) throws UserServiceException {
        // Session.get returns null when no user has this id. Deleted users are found here too,
        // because no state filter applies.
        try {
            return sessionFactory.getCurrentSession().get(User.class, id);
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * A user of any type, enabled or not, with this login.
     */
    @Transactional(readOnly = true)
    public User getByUsername(String login) throws UserServiceException {
        try {
            // setMaxResults(1) keeps uniqueResult from failing when several users share the login;
            // when there is none, the result is null.
            return (User) notDeleted().add(Restrictions.eq(User.LOGIN_FIELD, login)).setMaxResults(1).uniqueResult();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * An enabled user with this login; null when there is none.
     */
    @Transactional(readOnly = true)
    public User getByEnabledUserByLoginName(String login) throws UserServiceException {
        try {
            // Requires state ENABLED on top of not deleted; the disabled flag itself is not
            // tested.
            return (User) notDeleted()
                    .add(Restrictions.eq(User.LOGIN_FIELD, login))
                    .add(Restrictions.eq(User.STATE_FIELD, User.STATE.ENABLED))
                    .setMaxResults(1).uniqueResult();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<User> getByType(User.TYPE type) throws UserServiceException {
        try {
            // Ordering by id keeps the list order stable between calls.
            return notDeleted().add(Restrictions.eq(User.TYPE_FIELD, type)).addOrder(Order.asc("id")).list();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * Users of the tenant, the master tenant ("0") being the users without a tenant.
     */
    @Transactional(readOnly = true)
    public List<User> getByTenantAndType(String tid, User.TYPE type) throws UserServiceException {
        try {
            Criteria criteria = notDeleted().add(Restrictions.eq(User.TYPE_FIELD, type));
            // The master tenant is matched by a null tenant. Any other identifier is compared with
            // the uuid of the joined tenant, aliased t.
            if ("0".equals(tid)) {
                criteria.add(Restrictions.isNull(User.TENANT_FIELD));
            } else {
                criteria.createAlias(User.TENANT_FIELD, "t").add(Restrictions.eq("t.uuid", tid));
            }
            return criteria.addOrder(Order.asc("id")).list();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<User> getByTenant(@N Tenant tenant) throws UserServiceException {
        try {
            // The result is sorted by login, and a null tenant selects the users that have no
            // tenant.
            return byTenant(notDeleted(), tenant).addOrder(Order.asc(User.LOGIN_FIELD)).list();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Integer getByTenantCount(@N Tenant tenant) throws UserServiceException {
        try {
            // rowCount comes back as a Long and is narrowed to an int.
            return ((Long) byTenant(notDeleted(), tenant).setProjection(Projections.rowCount()).uniqueResult()).intValue();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * The admin, guest and system users of the tenant (null for the master tenant), deleted ones
     * included so that they are not created again.
     */
    @Transactional(readOnly = true)
    public List<User> getAdminGuestSystemUsersByTenant(@N Tenant tenant) throws UserServiceException {
        try {
            // Starts from a bare criteria instead of notDeleted, which is how deleted users get
            // into the result.
            Criteria criteria = sessionFactory.getCurrentSession().createCriteria(User.class)
                    .add(Restrictions.in(User.TYPE_FIELD, Arrays.asList(User.TYPE.ADMIN, User.TYPE.GUEST, User.TYPE.SYSTEM)));
            return byTenant(criteria, tenant).list();
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * Enables or disables the user; the permissions of its sessions are renewed.
     */
    @Transactional
    public void changeUserState(User user, boolean enable) throws UserServiceException {
        try {
            // The user is loaded again by id in the current session, so only the loaded copy is
            // changed and the passed object is left as it was. An unknown id makes get return null
            // and the next line fail, and that failure is wrapped like any other error.
            User target = sessionFactory.getCurrentSession().get(User.class, user.getId());
            // The disabled flag and the state always change together, and permissionsChanged and
            // updated both get the current time.
            target.setDisabled(!enable)
                  .setState(enable ? User.STATE.ENABLED : User.STATE.DISABLED)
                  .setPermissionsChanged(DatetimeUtils.getCurrentDatetime())
                  .setUpdated(DatetimeUtils.getCurrentDatetime());
            sessionFactory.getCurrentSession().update(target);
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * Turns two-factor authentication off for every user and forgets their keys.
     */
    @Transactional
    public void resetTwoFaForAllUsers() throws UserServiceException {
        try {
            // All TwoFaInfo rows are loaded at once, with no filter.
            List<TwoFaInfo> infos = sessionFactory.getCurrentSession().createCriteria(TwoFaInfo.class).list();
            for (TwoFaInfo info : infos) {
                // Each setter returns the info, so the four changes form one chain; update then
                // hands the changed info to the session.
                info.setEnabled(false).setSecretKey(null).setQrCode(null).setBackupCodes(null);
                sessionFactory.getCurrentSession().update(info);
            }
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * The chat bubble is shown to a user a limited number of times.
     */
    public boolean showChatBubble(User user) {
        // A count that was never set is treated as below the limit, so the bubble is shown. It
        // stops once the count reaches MAX_CHAT_BUBBLE_DISPLAYED_COUNT, and nothing here raises
        // the count.
        Integer count = user.getChatBubbleDisplayedCount();
        return count == null || count < User.MAX_CHAT_BUBBLE_DISPLAYED_COUNT;
    }

    /**
     * Saves a new or changed user.
     */
    public User save(User user) throws UserServiceException {
        try {
            // Unlike the other writing methods, this one has no transaction annotation of its own.
            // The caller gets back the object that saveAndFlush returns.
            return gr.saveAndFlush(user);
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    private Criteria notDeleted() {
        // Restrictions.ne becomes a SQL not-equal test, so a user whose state is null is left out,
        // as well as a deleted one.
        return sessionFactory.getCurrentSession().createCriteria(User.class)
                .add(Restrictions.ne(User.STATE_FIELD, User.STATE.DELETED));
    }

    private static Criteria byTenant(Criteria criteria, @N Tenant tenant) {
        // A null tenant selects the users whose tenant is null, which is the same rule used for
        // the master tenant.
        return criteria.add(tenant == null ? Restrictions.isNull(User.TENANT_FIELD) : Restrictions.eq(User.TENANT_FIELD, tenant));
    }
}
