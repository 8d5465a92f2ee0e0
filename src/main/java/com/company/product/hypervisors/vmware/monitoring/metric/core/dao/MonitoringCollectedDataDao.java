/*
 * Reads and changes the stored monitoring data through the current Hibernate session. Two queries
 * list the vids of a discovery item's monitored containers and objects in display order. Two
 * queries read one vid's points for one counter and one resolution, oldest first. Two bulk
 * statements flip the aggregated flag of points by id and purge a resolution's old points.
 * getListCollectedData returns DTOs built by toDtos, while getCollectedData returns the entities
 * themselves. Every method is transactional, so getCurrentSession always has a session bound to
 * the call.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries over the collected monitoring data and the monitored items.
 */
@Repository
public class MonitoringCollectedDataDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The vids of the monitored containers (hosts) of a discovery item.
     */
    @Transactional(readOnly = true)
    public List<String> getMonitoringContainerVids(Long discoveryItemId) {
        // Only rows with isMonitored true are returned, so a container whose flag is false or null
        // is left out; with no match the list is empty.
        return sessionFactory.getCurrentSession()
                .createQuery("select c.sourceVid from VmwareMonitoringContainer c where c.discoveryItemId = :diId and c.isMonitored = true "
                        + "order by c.position", String.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    /**
     * The vids of the monitored objects (machines and datastores) of a discovery item, without the excluded ones.
     */
    @Transactional(readOnly = true)
    public List<String> getMonitoringObjectVids(Long discoveryItemId) {
        // The exclusion subquery is not limited to this discovery item, so a vid excluded anywhere
        // is dropped here too.
        return sessionFactory.getCurrentSession()
                .createQuery("select o.sourceVid from VmwareMonitoringObject o where o.discoveryItemId = :diId and o.isMonitored = true "
                        + "and o.sourceVid not in (select e.excludedVid from VmwareMonitoringExcludedVid e) order by o.position", String.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    /**
     * The points of an item's counter at one resolution, aggregated or not, collected up to the given time, oldest
     * first.
     */
    @Transactional(readOnly = true)
    public List<MonitoringCollectedDataDto> getListCollectedData(String sourceVid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType, boolean aggregated, DateTime until) {
        // The until bound is inclusive, and aggregated must match exactly, so rows whose
        // aggregated column is null match neither true nor false.
        List<MonitoringCollectedData> points = sessionFactory.getCurrentSession()
                .createQuery("from VmwareMonitoringCollectedData d where d.sourceVid = :vid and d.dataPointType = :type "
                        + "and d.counterType = :counter and d.aggregated = :aggregated and d.collectedDate <= :until "
                        + "order by d.collectedDate asc", MonitoringCollectedData.class)
                .setParameter("vid", sourceVid)
                .setParameter("type", dataPointType)
                .setParameter("counter", counterType)
                .setParameter("aggregated", aggregated)
                .setParameter("until", until)
                .list();
        // The rows are copied into DTOs in the same order, oldest first.
        return toDtos(points);
    }

    /**
     * The points of an item's counter at one resolution collected in the period, oldest first.
     */
    @Transactional(readOnly = true)
    public List<MonitoringCollectedData> getCollectedData(String sourceVid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType, DateTime from, DateTime to) {
        // Both bounds are inclusive and the aggregated flag is not filtered, so folded and
        // unfolded points both come back.
        return sessionFactory.getCurrentSession()
                .createQuery("from VmwareMonitoringCollectedData d where d.sourceVid = :vid and d.dataPointType = :type "
                        + "and d.counterType = :counter and d.collectedDate >= :from and d.collectedDate <= :to "
                        + "order by d.collectedDate asc", MonitoringCollectedData.class)
                .setParameter("vid", sourceVid)
                .setParameter("type", dataPointType)
                .setParameter("counter", counterType)
                .setParameter("from", from)
                .setParameter("to", to)
                .list();
    }

    /**
     * Sets the aggregated flag on the points with the given ids and returns how many rows changed;
     * a null or empty array returns 0 without sending a statement.
     */
    @Transactional
    public int updateAggregatedDataState(Long[] ids, boolean aggregated) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        // A bulk HQL update goes straight to the database, so entities already loaded in this
        // session keep their old aggregated value.
        return sessionFactory.getCurrentSession()
                .createQuery("update VmwareMonitoringCollectedData d set d.aggregated = :aggregated where d.id in (:ids)")
                .setParameter("aggregated", aggregated)
                .setParameterList("ids", Arrays.asList(ids))
                .executeUpdate();
    }

    /**
     * Deletes the points of one resolution collected before the date; returns how many went.
     */
    @Transactional
    public int deleteMonitoringCollectedDataAfterDate(DateTime date, MonitoringCollectedData.DATA_POINT_TYPE dataPointType) {
        // The comparison is strict and covers every vid: with date 10:00, a point at 09:59 is
        // deleted and a point at exactly 10:00 is kept.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from VmwareMonitoringCollectedData d where d.dataPointType = :type and d.collectedDate < :date")
                .setParameter("type", dataPointType)
                .setParameter("date", date)
                .executeUpdate();
    }

    /**
     * Copies each entity into a chained DTO and sets available only when value is non-null; value1
     * is copied either way.
     */
    private static List<MonitoringCollectedDataDto> toDtos(List<MonitoringCollectedData> points) {
        // Sized to the input so the list never has to grow.
        List<MonitoringCollectedDataDto> result = new ArrayList<>(points.size());
        for (MonitoringCollectedData point : points) {
            result.add(new MonitoringCollectedDataDto()
                    .setId(point.getId())
                    .setAggregateCounter(point.getAggregateCounter())
                    .setCollectedDate(point.getCollectedDate())
                    .setAggregated(point.getAggregated())
                    .setValue(point.getValue())
                    .setValue1(point.getValue1())
                    .setAvailable(point.getValue() != null));
        }
        return result;
    }
}
