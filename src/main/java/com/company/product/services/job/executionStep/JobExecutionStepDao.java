/*
 * Runs HQL reads and partial bulk updates on JobExecutionStep rows through the current Hibernate
 * session, so callers need a session bound to the thread. The two update overloads build a SET
 * clause from only their non-null arguments and target one id or several. updateState and
 * updateFinishedDate are shortcuts onto the first overload. The two lookups return the most recent
 * step, by finished or by started time, or null when there is none.
 */
package com.company.product.services.job.executionStep;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobExecutionStepDao {

	@Autowired
	protected SessionFactory sessionFactory;

	@SuppressWarnings("unchecked")
	public List<String> getSourcesFromJobExecutionStepsForJob(Job job) {
		// distinct collapses repeated sourceVid values when a job has several steps for the same
		// source.
		String hql = "SELECT distinct(sourceVid) FROM JobExecutionStep WHERE job = :job";
		Query query = sessionFactory.getCurrentSession().createQuery(hql).setParameter("job", job);
		return query.list();
	}

	/**
	 * Each null argument leaves its column untouched, and with all four null nothing runs. id must
	 * hold at least one value because id[0] is read: one id binds with =, two or more with IN.
	 */
	public void update(@N Integer progress, @N DateTime started, @N JobExecutionStep.STATE state, @N DateTime finished,
			Long ... id) {
		if (progress == null && started == null && state == null && finished == null) return;
		boolean idIsArray = id.length > 1;
		String filter = 
				(progress != null ? "progress = :progress," : "") +
				(started  != null ? "started = :started,"  : "") +
				(finished != null ? "finished = :finished," : "") +
				(state != null ? "state = :state," : "");
		String idFilter = idIsArray ? "id in (:id)" : "id = :id";
		// Every fragment ends in a comma, so the last character is cut. For example, progress and
		// state give 'progress = :progress,state = :state'. The early return guarantees that
		// filter is non-empty at this point.
		filter = filter.substring(0, filter.length()-1);
		Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobExecutionStep SET " + filter + " WHERE " + idFilter);
		// Several ids bind as a list for the IN clause; a single id binds as a scalar.
		if (idIsArray) query.setParameterList("id", id);
		else           query.setParameter("id", id[0]);
		// Parameters are bound only for fragments present in the query, since Hibernate rejects
		// binding a name the query does not contain.
		if (progress != null) query.setParameter("progress", progress);
		if (started  != null) query.setParameter("started",  started);
		if (finished != null) query.setParameter("finished", finished);
		if (state != null) query.setParameter("state", state);
		// A bulk HQL update writes straight to the database. JobExecutionStep entities already
		// loaded in the session are not refreshed and keep their old values.
		query.executeUpdate();
	}
	
	/**
	 * Same pattern for transfer statistics: null columns are skipped, all seven null is a no-op,
	 * and id needs at least one element.
	 */
	public void update(
			@N Long speed, @N Long dataTransferred, @N Long dataTransferredUncompressed, 
			@N Long dataTransferredLastRetry, @N Long dataTransferredUncompressedLastRetry,
			@N Long duration, @N Long bandwidthLimit, Long ... id) {
		
		if (speed == null && dataTransferred == null && dataTransferredUncompressed == null &&
				dataTransferredLastRetry == null && dataTransferredUncompressedLastRetry == null &&
				duration == null && bandwidthLimit == null) return;
		boolean idIsArray = id.length > 1;
		String filter = 
				(speed != null ? "speed = :speed," : "") +
				(dataTransferred    != null ? "dataTransferred = :dataTransferred," : "") +
				(dataTransferredUncompressed    != null ? "dataTransferredUncompressed = :dataTransferredUncompressed," : "") +
				(dataTransferredLastRetry != null ? "dataTransferredLastRetry = :dataTransferredLastRetry," : "") +
				(dataTransferredUncompressedLastRetry != null ? "dataTransferredUncompressedLastRetry = :dataTransferredUncompressedLastRetry," : "") +
				(duration    != null ? "duration = :duration," : "") +
				(bandwidthLimit    != null ? "bandwidthLimit = :bandwidthLimit," : "");
		String idFilter = idIsArray ? "id in (:id)" : "id = :id";
		// For example, setting only speed and duration gives 'speed = :speed,duration =
		// :duration'.
		filter = filter.substring(0, filter.length()-1);
		Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobExecutionStep SET " + filter + " WHERE " + idFilter);
		if (idIsArray) query.setParameterList("id", id);
		else           query.setParameter("id", id[0]);
		if (speed      != null) query.setParameter("speed",      speed);
		if (dataTransferred    != null) query.setParameter("dataTransferred",    dataTransferred);
		if (dataTransferredUncompressed != null) query.setParameter("dataTransferredUncompressed", dataTransferredUncompressed);
		if (dataTransferredLastRetry != null) query.setParameter("dataTransferredLastRetry", dataTransferredLastRetry);
		if (dataTransferredUncompressedLastRetry != null) query.setParameter("dataTransferredUncompressedLastRetry", dataTransferredUncompressedLastRetry);
		if (duration    != null) query.setParameter("duration",    duration);
		if (bandwidthLimit    != null) query.setParameter("bandwidthLimit",    bandwidthLimit);
		query.executeUpdate();
	}
	
	/**
	 * Changes only state; passing a null state makes the call a no-op.
	 */
	public void updateState(JobExecutionStep.STATE state, Long ... id) {
		this.update(null, null, state, null, id);
	}
	
	/**
	 * Changes only finished; passing a null date makes the call a no-op.
	 */
	public void updateFinishedDate(DateTime finished, Long ... id) {
		this.update(null, null, null, finished, id);
	}

	/**
	 * Returns the latest verification state among finished steps for a source, optionally limited
	 * to one job; a null jobId searches across all jobs. Returns null when no finished step
	 * exists.
	 */
	public JobExecutionStep.VERIFICATION_STATE getLastVerificationStateFor(String sourceVid, Long jobId) {
		Query query = sessionFactory.getCurrentSession().createQuery(
				"SELECT verificationState FROM JobExecutionStep WHERE sourceVid = :sourceVid AND finished IS NOT NULL "
				+ (jobId != null ? " AND job.id = :jobId " : "") 
				+ "ORDER BY finished DESC").setParameter("sourceVid", sourceVid);
		if (jobId != null) query.setParameter("jobId", jobId);
		// Only the first row, the newest finished step, is fetched. The query is marked cacheable,
		// so repeated calls with the same parameters can be served from the query cache when that
		// cache is enabled.
		query.setReadOnly(true)
		.setCacheable(true)
		.setMaxResults(1);
		@SuppressWarnings("unchecked")
        List<JobExecutionStep.VERIFICATION_STATE> list = query.list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns the newest step by started time for this job and source, or null. The entity is
	 * loaded read-only, so changes made to it are not flushed.
	 */
	public JobExecutionStep getLastJobExecutionStepFor(Job job, String sourceVid) {
		Query<JobExecutionStep> query = sessionFactory.getCurrentSession().createQuery(
				"FROM JobExecutionStep WHERE job = :job AND sourceVid = :sourceVid ORDER BY started DESC")
				.setParameter("sourceVid", sourceVid).setParameter("job", job)
				.setReadOnly(true)
				.setCacheable(true)
				.setMaxResults(1);
		@SuppressWarnings("unchecked")
        List<JobExecutionStep> list = query.list();
		return list.isEmpty() ? null : list.get(0);	
	}

	/**
	 * Sets both transporter host vids for one step in a single statement. Unlike the update
	 * overloads, a null argument here writes null to the column.
	 */
	public void updateUsedTransporters(Long id, String sourceTransporterHostVid, String targetTransporterHostVid) {
		sessionFactory.getCurrentSession()
				.createQuery("UPDATE JobExecutionStep SET sourceTransporterHostVid = :sourceTransporterHostVid, targetTransporterHostVid = :targetTransporterHostVid WHERE id = :id")
				.setParameter("id", id)
				.setParameter("sourceTransporterHostVid", sourceTransporterHostVid)
				.setParameter("targetTransporterHostVid", targetTransporterHostVid)
				.executeUpdate();
	}
}
