/*
 * Runs the read queries behind the job summary views against the current Hibernate session.
 * getJobsSpeedInfo and getJobsByCriteria build native SQL text step by step, bind named
 * parameters, and hand each row to JobSpeedInfoTransformer or JobItemInfoResultTransformer.
 * getJobsByCriteria shares one list of FROM/WHERE clauses and one parameter map between a count
 * query and a paged list query, so both apply the same filters. getSourceObjectFields and
 * getComponentMappingFields read raw Object[] rows and convert them with the positional helpers
 * toString, toLong and toInt.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobSummaryDao {
	/**
	 * Spring injects this; every query runs on its current session rather than opening one, so
	 * callers need a session bound to the current context.
	 */
	@Autowired
	protected SessionFactory sessionFactory;

    /**
     * The names are lower-cased once here and spliced directly into the SQL text in
     * getComponentMappingFields.
     */
    private static final String TABLE_JO_COMPONENT_MAPPING = "JobObjectComponentMappings".toLowerCase();
    private static final String TABLE_CHILD_JO_COMPONENT_MAPPING = "ChildJobObjectComponentMappings".toLowerCase();

    /**
     * Application sent jobs speed statistics:
	 * include successful Application sent jobs and exclude stopped/failed daily runs
     */
	// @formatter:off
	private static final String SELECT_DAILY_JOB_RUN_TEMPLATE = "SELECT job.id as jobId, job.name as jobName, "
			+ "jso.speed as speed, jso.target as date FROM JobSummaryObservation as jso "
			+ "INNER JOIN JobSummaryToRunObservations as jsoJoin on jso.id = jsoJoin.RUNOBSERVATIONS_ID "
			+ "INNER JOIN JobStatistics as js on jsoJoin.id = js.id "
			+ "INNER JOIN Jobs as job on js.id = job.StatisticsId "
			+ "WHERE js.id = job.StatisticsId "
			+ "AND EXISTS (SELECT 1 FROM JobExecutions as je WHERE je.job = job.id AND je.state = :state) "
			+ "AND jso.speed > 0 AND jso.events NOT IN (:events) ";

	// @formatter:on

    public List<JobSpeedInfoDto> getJobsSpeedInfo(DateTime startTime, DateTime endTime) {
        // The template and each optional range clause end in a space, so the appended fragments
        // stay separated. A null bound drops that side of the range, and with both null every
        // observation passing the template's filters is returned.
        StringBuilder queryBuilder = new StringBuilder(SELECT_DAILY_JOB_RUN_TEMPLATE);
		if (startTime != null) {
			queryBuilder.append("AND jso.target >= :startTime ");
		}
		if (endTime != null) {
			queryBuilder.append("AND jso.target <= :endTime ");
		}
		// Each optional parameter is bound under the same condition that appended its clause, so
		// the names in the text and the bindings stay in step.
		Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		if (startTime != null) {
			// The target column is compared as epoch milliseconds, hence getMillis().
			nativeQuery.setParameter("startTime", startTime.getMillis());
		}
		if (endTime != null) {
			nativeQuery.setParameter("endTime", endTime.getMillis());
		}
		// The state is bound as its enum ordinal, and the event list is expanded into the NOT IN
		// clause.
		nativeQuery.setParameter("state", JobExecution.STATE.SUCCEEDED.ordinal());
		nativeQuery.setParameterList("events", Arrays.asList(JobSummaryObservation.EVENT_STOPPED, JobSummaryObservation.EVENT_FAILED));
		// Each row becomes a JobSpeedInfoDto; the returned list is unchecked.
		return nativeQuery.setResultTransformer(new JobSpeedInfoTransformer()).list();
}

    public GetJobListResponse getJobsByCriteria(GetJobListRequest request) {
		// Column order here is the positional contract read by JobItemInfoResultTransformer, so
		// adding or reordering columns means changing the indexes there too.
		String SQL_QUERY_GET_LIST_JOB = " select Jo.id as jobid, Jo.name, Jo.type, Jo.hvType, Jo.enabled, "
				+ "Jo.licensed, Jo.status, Op.jobPriority, je.state as lastRunStatus, je.started as lastRunDate, "
				+ "jes.speed lastRunSpeed ";

		// The count uses distinct job ids. The base WHERE keeps jobs without executions plus, for
		// the others, only the execution with the highest id, so each job yields one row.
		String SQL_QUERY_COUNT_TOTAL_JOBS = " select COUNT(DISTINCT(Jo.id))";

		// Join to get last job run data and apply wildcard filter if present.
		List<String> suffixClauses = new ArrayList<>();
		// Filled alongside suffixClauses; both the count and the list query bind the whole map, so
		// every key must have a matching :name in the clauses.
		Map<String, Object> params = new HashMap<>();
		// @formatter:off
		suffixClauses.add("From Jobs Jo Left Join Joboptions Op On Jo.Joboptionsid = Op.Id "
				+ "Left Join Jobexecutions Je On Jo.Id = Je.Job "
				+ "Left Join Jobexecutionsummary Jes On Jes.Id = Je.Summaryid "
				+ "Where (Je.Id is null "
				+ "Or (Je.Id In (Select Max(J.Id) From Jobs S Left Join Jobexecutions J On S.Id = J.Job Group By S.Id)))");
		// @formatter:off
		String searchText = request.getAll();
		// The search opens a parenthesised OR group that closes at the end of this block, so the
		// name match and any state match combine with OR while staying ANDed to the base WHERE.
		// For example, "Fail" binds %fail%, and if castValueState returns a state, rows in that
		// state also match.
		if (!Objects.isNull(searchText)) {
			suffixClauses.add(" and (lower(Jo.name) like :searchText ");
			params.put("searchText", "%" + searchText.toLowerCase() + "%");
			GetJobListRequest.lastRunJobStates lastRunStates = request.castValueState(searchText);
			if (lastRunStates != null) {
				// CREATED has no execution row, so it is matched by a null state rather than by
				// ordinal.
				if (lastRunStates.equals(GetJobListRequest.lastRunJobStates.CREATED)) {
					suffixClauses.add(" or je.state is null ");
				} else {
					suffixClauses.add(" or je.state = :lastRunState ");
					params.put("lastRunState", lastRunStates.ordinal());
				}
			}
			suffixClauses.add(")");
		}
		// The recursive CTE collects the given group and every descendant reached through Groupid,
		// so jobs in subgroups are included.
		if (!Objects.isNull(request.getGroupId())) {
			// @formatter:off
			suffixClauses.add(" and jo.Groupid in  "
					+ "(With recursive grTree(Id) AS "
					+ "(Select Id From Groups Where Id = :groupId "
					+ "UNION ALL "
					+ "Select Gr.Id From Groups Gr Join grTree As Grt on Grt.Id = Gr.Groupid) "
					+ "Select * From grTree) ");
			// @formatter:on
			params.put("groupId", request.getGroupId());
		}

		StringBuilder queryCountBuilder = new StringBuilder(SQL_QUERY_COUNT_TOTAL_JOBS);
		// The separator only affects the layout of the SQL text.
		queryCountBuilder.append(StringUtils.join(suffixClauses.toArray(), "\r\n\t"));

		// Calculate total first from DB.
		int totalCount = getTotalCount(queryCountBuilder.toString(), params);
		// A zero total skips the list query entirely.
		if (totalCount == 0) {
			return new GetJobListResponse(0, Collections.emptyList());
		}

		StringBuilder queryJobsBuilder = new StringBuilder(SQL_QUERY_GET_LIST_JOB);
		queryJobsBuilder.append(StringUtils.join(suffixClauses.toArray(), "\r\n\t"));

		// Add ordination to sql query.
		String sqlSort = " Order By Jo.id";
		// Without a sort column the rows are ordered by job id; with one, job id ascending is
		// appended as a tie-breaker so paging stays stable.
		if (request.getSortColumnName() != null) {
			String sqlSortJobId = " ,Jo.id ASC";
			String sortStr = request.isSortAsc() ? " ASC " : " DESC ";
			if (request.isSortByLastRunStatus()) {

				// JobExecutionState enum cant be used, need values as integer.
				int failed = JobExecution.STATE.FAILED.ordinal();
				int running = JobExecution.STATE.RUNNING.ordinal();
				int stopped = JobExecution.STATE.STOPPED.ordinal();
				int succeeded = JobExecution.STATE.SUCCEEDED.ordinal();
				// @formatter:off
				String sqlStr = " ORDER BY ( CASE "
						+ "WHEN (je.state = " + failed + ") THEN 1 "
						+ "WHEN (je.state = " + running + ") THEN 3 "
						+ "WHEN (je.state = " + stopped + ") THEN 4 "
						+ "WHEN (je.state = " + succeeded + ") THEN 5 "
						+ "ELSE 2 END ) ";
				// The CASE ranks failed first, then any other or missing state, then running,
				// stopped and succeeded, and sortStr applies to that rank. Ascending puts a FAILED
				// job (rank 1) before a never-run job (rank 2); DESC reverses this.
				sqlSort = sqlStr + sortStr + sqlSortJobId;
			} else if (request.getSortColumnName().matches("[A-Za-z0-9_.]+")) {
				// only a plain column name may be put into the SQL text
				sqlSort = " Order By " + request.getSortColumnName() + sortStr + sqlSortJobId;

			}
		}
		// A sort column that fails the pattern check leaves sqlSort at the default job-id order.
		queryJobsBuilder.append(sqlSort);

		// start and count go to setFirstResult and setMaxResults, so paging happens in the
		// database.
		List<JobBasicInfoDto> results = runQuery(queryJobsBuilder.toString(), params, request.getStart(), request.getCount());

		// The total covers all matching jobs, not only the returned page.
		return new GetJobListResponse(totalCount, results);
    }

    private int getTotalCount(String querySql, Map<String, Object> params) {
        // Query caching is turned off for the count.
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        // The single count value is parsed through its string form, whatever numeric type the
        // driver returns; a total above Integer.MAX_VALUE throws NumberFormatException.
        return Integer.parseInt(query.list().get(0).toString());
    }

    @SuppressWarnings("unchecked")
    public List<SourceObjectFields> getSourceObjectFields(Job job) {
        // Two HQL queries run in turn: first the JobObject rows of the job, then the
        // ChildJobObject rows whose parentJob is the job. Both are appended to one list in that
        // order.
        final List<SourceObjectFields> resultingInfo = new ArrayList<>();
        List queryResult =
                sessionFactory.getCurrentSession()
                        .createQuery(
                                "SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid, savepointVid FROM JobObject WHERE job = :job")
                        .setParameter("job", job).list();
        for (Object o : queryResult) {
            // The numeric id becomes a VID typed as JOB_OBJECT here and as CHILD_JOB_OBJECT below;
            // the five VID columns stay strings, and null stays null.
            resultingInfo.add(new SourceObjectFields(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB_OBJECT, toLong(o, 0)),
                    toString(o, 1), toString(o, 2), toString(o, 3), toString(o, 4), toString(o, 5)));
        }

        queryResult =
                sessionFactory.getCurrentSession()
                        .createQuery(
                                "SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid,savepointVid FROM ChildJobObject WHERE parentJob = :job")
                        .setParameter("job", job).list();
        for (Object o : queryResult) {
            resultingInfo.add(new SourceObjectFields(InventoryTypeService.toVid(ResourceConstants.TYPE.CHILD_JOB_OBJECT, toLong(o, 0)),
                    toString(o, 1), toString(o, 2), toString(o, 3), toString(o, 4), toString(o, 5)));
        }

        return resultingInfo;
    }

    public List<ComponentMappingFields> getComponentMappingFields(String vid) {
        final List<ComponentMappingFields> resultingInfo = new ArrayList<>();
        // The Long half of the parsed VID is the parent key in whichever mapping table the VID
        // type selects.
        final Long parentId = InventoryTypeService.fromVid(vid).getTwo();
        final List queryResult;
        if (InventoryUtils.is(ResourceConstants.TYPE.JOB_OBJECT, vid)) {
            queryResult =
                    sessionFactory.getCurrentSession()
                            .createSQLQuery("SELECT id, sourcevid, type FROM " + TABLE_JO_COMPONENT_MAPPING + " WHERE jobobjectid = :id ORDER BY id ASC")
                            .setParameter("id", parentId).list();
        } else if (InventoryUtils.is(ResourceConstants.TYPE.CHILD_JOB_OBJECT, vid)) {
            queryResult =
                    sessionFactory.getCurrentSession()
                            .createSQLQuery("SELECT id, sourcevid, type FROM " + TABLE_CHILD_JO_COMPONENT_MAPPING + " WHERE childjobobjectid = :id ORDER BY id ASC")
                            .setParameter("id", parentId).list();
        } else {
            // A VID of any other type throws FeatureNotSupportedException before any query runs.
            throw new FeatureNotSupportedException("unsupported VID: " + vid);
        }

        for (Object o : queryResult) {
            // Column 2 is a MAPPING_TYPE ordinal; a null there fails when unboxed for the array
            // index.
            resultingInfo.add(new ComponentMappingFields(toLong(o, 0), toString(o, 1), ComponentMapping.MAPPING_TYPE.values()[toInt(o, 2)]));
        }

        return resultingInfo;
    }

    /**
     * Reads one column of an Object[] row. Going through String.valueOf lets Integer, Long and
     * BigInteger values all convert, and null stays null.
     */
    private String toString(Object o, int index) {
        Object value = ((Object[]) o)[index];
        return value == null ? null : String.valueOf(value);
    }

    private Long toLong(Object o, int index) {
        Object value = ((Object[]) o)[index];
        // For example, a BigInteger 42 becomes "42" and then Long 42; a non-integer value such as
        // a decimal throws NumberFormatException.
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    private Integer toInt(Object o, int index) {
        Object value = ((Object[]) o)[index];
        return value == null ? null : Integer.valueOf(String.valueOf(value));
    }

    /**
     * Binds every entry of the shared map; each key was added together with a clause that the list
     * query text contains.
     */
    private List<JobBasicInfoDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count) {
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        query.setFirstResult(start);
        query.setMaxResults(count);
        // Each row becomes a JobBasicInfoDto through the positional mapping in
        // JobItemInfoResultTransformer.
        final List<JobBasicInfoDto> jobBasicInfoDtos = query.setResultTransformer(new JobItemInfoResultTransformer()).list();
        return jobBasicInfoDtos;
    }
}
