/*
 * Serves the activity list page from the current Hibernate session. listActivities escapes the
 * search text and counts running and non-running matches separately. It then fetches one page
 * sorted so that running and preparing activities come first.
 */
package com.company.product.services.activity.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDataMiningDao {

  @Autowired
  private SessionFactory sessionFactory;

  public ListActivitiesResponse listActivities(int start, int pageSize, @N String searchText) {
    ListActivitiesResponse response = new ListActivitiesResponse();
    if (searchText != null) {
      // Escapes LIKE wildcards so that user text matches literally: "50%_x" becomes "50\%\_x" and
      // is later wrapped as "%50\%\_x%".
      searchText = searchText.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
    }
    // Activities in either RUNNING or PREPARATION count as running; all other statuses count as
    // non-running.
    int totalCurrents = getCount(searchText, true);
    response.setRunningCount(totalCurrents);
    int totalPasts = getCount(searchText, false);
    response.setNonRunningCount(totalPasts);
    List<Activity> activities = getActivityList(start, pageSize, searchText);
    response.setActivities(activities);
    return response;
  }

  public List<Activity> getRunningActivities(int start, int pageSize) {
    // Only RUNNING matches here, not PREPARATION, ordered oldest id first; start is a zero-based
    // row offset.
    String hql = "from Activity a" +
            " where a.status = :status" +
            " order by a.id asc, a.created asc";
    Query query = sessionFactory.getCurrentSession().createQuery(hql)
            .setParameter("status", ApiConstants.ACTIVITY_STATUS.RUNNING);
    query.setFirstResult(start);
    query.setMaxResults(pageSize);
    return query.list();
  }

  private List<Activity> getActivityList(int pageStart, int pageSize, @N String searchText) {
    String hql = "from Activity a";
    if (searchText != null) {
      // Case-insensitive substring match, since both the column and the pattern are lowercased.
      hql += " where lower(a.name) like :searchText";
    }
    // Sorts running and preparing activities into group 1 ahead of all others, then newest id
    // first within each group.
    hql += " order by case when a.status in (:status) then 1 else 2 end asc, a.id desc, a.created desc";
    ArrayList<Activity.STATUS> statusArrayList = new ArrayList<>();
    statusArrayList.add(Activity.STATUS.RUNNING);
    statusArrayList.add(Activity.STATUS.PREPARATION);

    Query query = sessionFactory.getCurrentSession().createQuery(hql).setParameterList("status", statusArrayList);
    if (searchText != null) {
      query.setParameter("searchText", "%" + searchText.toLowerCase() + "%");
    }
    query.setFirstResult(pageStart);
    query.setMaxResults(pageSize);
    return query.list();
  }

  private int getCount(@N String searchText, boolean running) {
    String hql = "select count(distinct a.id) from Activity a where " +
            (running ? "a.status in (:status)" : "a.status not in (:status)");
    if (searchText != null) {
      hql += " and lower(a.name) like :searchText";
    }
    ArrayList<Activity.STATUS> statusArrayList = new ArrayList<>();
    statusArrayList.add(Activity.STATUS.RUNNING);
    statusArrayList.add(Activity.STATUS.PREPARATION);
    Query query = sessionFactory.getCurrentSession().createQuery(hql).setParameterList("status", statusArrayList);
    if (searchText != null) {
      query.setParameter("searchText", "%" + searchText.toLowerCase() + "%");
    }
    // The count comes back as a single row and is converted through its text form; a value beyond
    // the int range throws NumberFormatException.
    return Integer.parseInt(query.list().get(0).toString());
  }

}
