/*
 * Reads savepoints through the Hibernate session bound to the current context, using HQL. Methods
 * keyed by an item vid first split the vid with InventoryTypeService.fromVid into a type name and
 * a numeric id. resolveSavepointColumnName then asks the savepoint integration registered for that
 * type's hypervisor type which Savepoint property holds that id. That property name is spliced
 * into the query text, while the id is bound as a parameter. The other methods query by time range
 * or by backup object id. Every query is read-only, and all except the expiration query are
 * cacheable.
 */
package com.company.product.services.savepoint.core.dao;

import com.company.product.PlatformConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SavepointDao {
    @Autowired
    protected SessionFactory sessionFactory;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Returns the newest savepoint for the item, or null when it has none. Ordering by created
     * descending makes element 0 the latest, and no row limit is set, so the whole list is
     * fetched.
     */
    public Savepoint getLatestSavepoint(String itemVid) {
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        String itemVidSavepointColumnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

        Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + itemVidSavepointColumnName + " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setReadOnly(true)
                .setCacheable(true);

        List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Looks up one savepoint that matches both the item and the uuid. If several rows matched, the
     * first one the database returns wins, since no ordering is applied.
     */
    public Savepoint getSavepoint(String itemVid, String savepointUuid) {
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        String itemVidSavepointColumnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

        Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + itemVidSavepointColumnName +
                        " = :id AND sp.uuid = :uuid")
                .setParameter("id", vidInfo.getTwo())
                .setParameter("uuid", savepointUuid)
                .setReadOnly(true)
                .setCacheable(true);

        List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns a projection of the item's savepoints, newest first, without loading full entities.
     * Tuple positions follow the SELECT list, so reordering columns there means updating the
     * indexes in transformTuple.
     */
    public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) {
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        String itemVidSavepointColumnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id, name, uuid, hwVersion, hwUuid, created FROM Savepoint sp WHERE sp." + itemVidSavepointColumnName + " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setResultTransformer(new ResultTransformer() {
                    @Override
                    public Object transformTuple(Object[] tuple, String[] aliases) {
                        // The numeric id is turned back into a savepoint vid: id 42 becomes
                        // InventoryTypeService.toVid(SAVEPOINT, 42). A null hwVersion stays null
                        // instead of failing the Number cast.
                        return new ShortSavepointInfo(
                                InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, ((Number) tuple[0])
                                        .longValue()),
                                (String) tuple[1],
                                (String) tuple[2],
                                //hwVersion
                                tuple[3] == null ? null : ((Number) tuple[3]).longValue(),
                                (String) tuple[4],
                                //created
                                (DateTime) tuple[5]
                        );

                    }

                    @Override
                    public List transformList(List collection) {
                        // Identity, because the per-row objects built in transformTuple already
                        // form the final list.
                        return collection;
                    }
                })
                .setReadOnly(true)
                .setCacheable(true);

        return query.list();
    }

    /**
     * Returns id, consumed and created for savepoints linked to a backup object whose creation
     * time lies between start and finish, both ends inclusive.
     */
    public List<ConsumedSavepointInfo> getBackupObjectSavepointConsumedInfo(final DateTime start, final DateTime finish) {
        Query query = sessionFactory.getCurrentSession().createQuery(
                "SELECT id, consumed, created FROM Savepoint " +
                        "WHERE backupObjectSavepointId IS NOT null " +
                        "AND created >= :start " +
                        "AND created <= :finish")
                .setParameter("start", start)
                .setParameter("finish", finish)
                .setResultTransformer(new ResultTransformer() {

                    @Override
                    public Object transformTuple(Object[] tuple, String[] aliases) {
                        // A null consumed value is reported as 0, so callers summing consumption
                        // never see null.
                        return new ConsumedSavepointInfo(((Number) tuple[0]).longValue(),
                                tuple[1] == null ? 0L : ((Number) tuple[1]).longValue(),
                                (DateTime) tuple[2]);

                    }

                    @Override
                    public List transformList(List collection) {
                        return collection;
                    }

                })
                .setReadOnly(true)
                .setCacheable(true);

        return query.list();
    }

    /**
     * Returns savepoints whose non-null expiration date is at or before the given time, oldest
     * creation first. The time is bound with the platform's custom datetime type. Caching is off,
     * so each call reads the database rather than an earlier cached result.
     */
    public List<Savepoint> getExpiredSavepointsOlderThan(DateTime dateTime) {
        org.hibernate.Query query = this.sessionFactory.getCurrentSession()
                .createQuery(
                        " FROM Savepoint sp " +
                                "WHERE sp.expirationDate is not null and sp.expirationDate <= :expirationDate " +
                                " GROUP BY sp.id, sp.backupObjectSavepointId " +
                                "ORDER BY sp.created ASC ")
                .setParameter("expirationDate", dateTime,
                        sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    /**
     * Returns the earliest savepoint of backup object boId created strictly after the given time,
     * or null if there is none. setMaxResults(1) limits the fetch to that single row.
     */
    public Savepoint getPreviousSavepoint(long boId, DateTime created) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.created > :created order by sp.created asc")
                .setParameter("boId", boId)
                .setParameter("created", created, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Maps the type name to its TypeInfo and takes its hypervisor type. It then asks the savepoint
     * integration registered for that hypervisor type which Savepoint property stores this item's
     * id. The returned name goes straight into HQL text.
     */
    private String resolveSavepointColumnName(String itemVid, String typeName) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(typeName);
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                .get(typeInfo.getHvType());
        return integration.getSavepointColumnName(itemVid);
    }
}
