/*
 * Counts tape devices and tape cartridges that carry unseen error alarms. Each count runs a
 * read-only native SQL query over the events table joined to the device or cartridge table,
 * keeping error alarms that are not dismissed, not tied to a job and added after the item was last
 * viewed, grouped per item. The number of grouped rows is returned, so the result counts items,
 * not events. Any failure is swallowed and the method returns 0.
 */
package com.company.product.services.tape.core.notification;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    /**
     * Example: device A with three qualifying alarms and device B with one give two grouped rows,
     * so the result is 2.
     */
    @Transactional(readOnly = true)
    public int countFailedTapeDevices() {
        try {
            new DateTime();
            StringBuilder sqlQueryBuilder = new StringBuilder();
            // Native SQL through createSQLQuery, so names are database table and column names, and
            // e.lparam holds the device id.
            sqlQueryBuilder.append(" select td.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, TapeDevices as td");
            sqlQueryBuilder.append(" where e.lparam = td.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            // rParam holds a resource type UUID, limiting events to standalone drives and tape
            // libraries.
            sqlQueryBuilder.append(" and e.rParam in :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only alarms newer than the device's viewed mark count; a null mark becomes 0, so
            // every matching alarm counts until the device is first viewed.
            sqlQueryBuilder.append(" and e.added > (case when td.viewed is null then 0 else td.viewed end)");
            sqlQueryBuilder.append(" group by td.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            // setParameterList expands the two type UUIDs into the in-list.
            sqlQuery.setParameterList("rParam", CollectionUtils.arl(new Long[]{ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid()} ));
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are matched as enum ordinals, so reordering the
            // PlatformEventConstants constants would change which rows match.
            sqlQuery.setParameter("type",  PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity",  PlatformEventConstants.SEVERITY.ERROR.ordinal());

            // Rows are grouped per device, so this is the number of devices.
            return sqlQuery.list().size();
        } catch (Throwable t) {
            // any failure is reported as no failed devices
        }
        return 0;
    }


    /**
     * Same query shape as countFailedTapeDevices, but joined to cartridges and matching the single
     * cartridge type UUID by equality.
     */
    @Transactional(readOnly = true)
    public int countFailedTapeCartridges() {
        try {
            new DateTime();

            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select tc.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, TapeCartridges as tc");
            sqlQueryBuilder.append(" where e.lparam = tc.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // A cartridge with no viewed mark counts all its matching alarms.
            sqlQueryBuilder.append(" and e.added > (case when tc.viewed is null then 0 else tc.viewed end)");
            sqlQueryBuilder.append(" group by tc.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type",  PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity",  PlatformEventConstants.SEVERITY.ERROR.ordinal());

            return sqlQuery.list().size();
        } catch (Throwable t) {
            // any failure is reported as no failed cartridges
        }
        return 0;
    }

    public static void main(String[] args) {
        System.out.println(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid());
    }

}
