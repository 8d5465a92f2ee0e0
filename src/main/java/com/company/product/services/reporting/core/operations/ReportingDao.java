/*
 * Builds the data for the recovery-point size report with read-only native SQL run in the current
 * Hibernate session. The two public entry points first collect (job name, target vid, job type,
 * target storage type) rows for one job, for a job group and its direct child groups, or for every
 * backup and backup-copy job. For each target they then fetch per-backup-object savepoint counts
 * and summed consumed sizes inside the date window. The results are combined into one response.
 * Both entry points are @Transactional(readOnly = true), which gives getCurrentSession the
 * transaction-bound session that the private queries need.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.PlatformConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointSizeInfoDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.utils.RenderingUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ReportingDao {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Select an information for report created by all jobs.
	 *
	 * @param groupId group id.
	 * @param start start date for report.
	 * @param finish finish date for report.
	 * @return data for report.
	 */
	@Transactional(readOnly = true)
	public RecoveryPointSizeReportDataResponse getInfoReportForJobs(Long groupId, DateTime start, DateTime finish) {
		// Passing true selects the group query; a null groupId means every backup and backup-copy
		// job rather than one group.
		List<ReportRecoveryPointSizeInfoDto.TargetInfoDto> targetInfoDtos = getJobNameAndTargetVidInfos(groupId, true);
		return getRecoveryPointSizeReportData(start, finish, targetInfoDtos);
	}

	/**
	 * Select an information for report created by one job.
	 *
	 * @param id job id.
	 * @param start start date for report.
	 * @param finish finish date for report.
	 * @return data for report.
	 */
	@Transactional(readOnly = true)
	public RecoveryPointSizeReportDataResponse getInfoReportForJob(Long id, DateTime start, DateTime finish) {
		// Passing false selects the single-job query, matched on jb.id.
		List<ReportRecoveryPointSizeInfoDto.TargetInfoDto> targetInfoDtos = getJobNameAndTargetVidInfos(id, false);
		return getRecoveryPointSizeReportData(start, finish, targetInfoDtos);
	}

	/**
	 * Adds up points and sizes across all targets, but publishes the total size only when at least
	 * one non-tape target with results has no rows in a forever-incremental repository; otherwise
	 * the total size is set to null.
	 */
	private RecoveryPointSizeReportDataResponse getRecoveryPointSizeReportData(
			DateTime start, DateTime finish, List<ReportRecoveryPointSizeInfoDto.TargetInfoDto> targetInfoDtos
	) {
		RecoveryPointSizeReportDataResponse response = new RecoveryPointSizeReportDataResponse();
		List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> backupObjectInfoDtos = new ArrayList<>();

		int points = 0;
		long totalSize = 0;
		boolean showTotalSize = false;

		for (ReportRecoveryPointSizeInfoDto.TargetInfoDto dto : targetInfoDtos) {
			// The second element of the pair parsed from the target vid is passed as the only
			// backup-object id of the size query.
			Pair<String, Long> pair = InventoryTypeService.fromVid(dto.getTargetVid());
			List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> backupObjectInfoDto = getListBackupObjectsForJob(
					start, finish, dto.getJobType(), dto.getJobName(), dto.isBackupToTape(), pair.getTwo()
			);
			// A target with no savepoints in the window adds nothing to the counts or to the row
			// list.
			if (backupObjectInfoDto.size() > 0) {
				points += backupObjectInfoDto.stream()
						.mapToInt(ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto::getPoints).sum();
				totalSize += backupObjectInfoDto.stream()
						.mapToLong(ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto::getTotalSizes).sum();
				// Tape rows carry no storage type, so only disk targets decide the flag, and once
				// it is true it stays true. Example: target A has a forever-incremental row, so
				// allMatch gives false; target B has none, so the flag becomes true and the summed
				// size is shown.
				if (!dto.isBackupToTape() && !showTotalSize) {
					showTotalSize =
							backupObjectInfoDto.stream()
									.allMatch(bo -> bo.getDataStorageType() !=
											BackupRepositoryDto.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal());
				}
				backupObjectInfoDtos.addAll(backupObjectInfoDto);
			}
		}
		// A null total size tells the consumer to hide the total.
		response.setTotalPoints(points)
				.setTotalSize(showTotalSize ? totalSize : null)
				.setBackupObjectInfoDtoList(backupObjectInfoDtos);
		return response;
	}

	/**
	 * Returns a all BackupObjects and all Savepoints for job.
	 *
	 * @param start start date for report.
	 * @param finish finish date for report.
	 * @param jobType type of backup job.
	 * @param jobName job name.
	 * @param isTapeBackup true if destination for target is tape.
	 * @param boIds ids of BackupObjects.
	 * @return records from DB.
	 */
	private List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> getListBackupObjectsForJob(
			final DateTime start, final DateTime finish,
			int jobType, final String jobName, final boolean isTapeBackup, final Long... boIds) {

		String sql = "";
		// The tape query skips the repository join, so its tuples have four columns and no
		// dataStorageType at index 4.
		if (isTapeBackup) {
			sql = "select bo.id, bo.name backupName, count(sp.id) points, sum(sp.consumed) sizeBo " +
					"from backupobjects bo " +
					"join savepoints sp on bo.id = sp.backupobjectsavepointid " +
					"where bo.id in ( :boIds ) ";
		} else {
			sql = "select bo.id, bo.name backupName, count(sp.id) points, sum(sp.consumed) sizeBo, rp.dataStorageType " +
					"from backupobjects bo " +
					"join backuprepositories rp on bo.backuprepositoryid = rp.id " +
					"join savepoints sp on bo.id = sp.backupobjectsavepointid " +
					"where bo.id in ( :boIds ) ";
		}

		// Both job types keep savepoints created inside the window, and both ends of the window
		// are inclusive.
		if (jobType == Job.TYPE.BACKUP_COPY.ordinal()) {
			sql = sql + "and sp.created >= :start and sp.created <= :finish ";
		} else {
			sql = sql + "and sp.created >= :start and sp.created <= :finish ";
		}

		if (isTapeBackup) {
			sql = sql + "group by bo.id, bo.name";
		} else {
			sql = sql + "group by bo.id, bo.name, rp.dataStorageType";
		}

		Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
		// Joda DateTime values are bound through the custom Hibernate type named in
		// PlatformConstants, because the driver cannot bind them directly.
		query.setParameter("start", start, sessionFactory.getTypeHelper().custom(
				PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		query.setParameter("finish", finish, sessionFactory.getTypeHelper().custom(
				PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		// The varargs ids are expanded into the IN list; getRecoveryPointSizeReportData passes
		// exactly one id.
		query.setParameterList("boIds", boIds);

		return query.setResultTransformer(new ResultTransformer() {
			@Override
			public Object transformTuple(Object[] tuple, String[] aliases) {
				// Tuple order follows the select list: id, backupName, points, sizeBo and, for
				// disk targets only, dataStorageType.
				String totalSizeStr = null;
				Integer dataStorageType = null;
				if (isTapeBackup) {
					// Tape rows get the localized N/A text and a null storage type.
					totalSizeStr = Lang.get("common.na");
				} else {
					dataStorageType = new Integer(String.valueOf(tuple[4]));
					totalSizeStr = prettyBytesReport(tuple[3] == null ? null : String.valueOf(tuple[3]),
							new Integer(String.valueOf(tuple[4])));
				}
				return new ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto()
						.setJobName(jobName)
						.setBackupName((String) tuple[1])
						.setPoints(new Integer(String.valueOf(tuple[2])))
						.setTotalSizes(new BigInteger(String.valueOf(null != tuple[3] ? tuple[3] : "0")).longValue())
						.setDataStorageType(dataStorageType)
						.setTotalSizeStr(totalSizeStr);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public List transformList(List collection) {
				// Returns the list unchanged, so the elements are the DTOs built in
				// transformTuple.
				return collection;
			}
		}).list();
	}

	/**
	 * Returns a job and vids for selected Job or Job Group.
	 *
	 * @param id job group or job id.
	 * @param isGroup true if id is for job group.
	 * @return records from DB.
	 */
	private List<ReportRecoveryPointSizeInfoDto.TargetInfoDto> getJobNameAndTargetVidInfos(
			final Long id, final boolean isGroup
	) {
		// The type column is compared with enum ordinals, so reordering Job.TYPE would change
		// which jobs match.
		int backupJob = Job.TYPE.BACKUP.ordinal();
		int backupCopyJob = Job.TYPE.BACKUP_COPY.ordinal();
		String sql;

		if (!isGroup) {
			sql = "select jb.name, jo.targetvid, jb.type, jb.targetStorageType " +
					"from jobs jb "+
					"join jobobjects jo on jb.id = jo.jobid " +
					"where jb.id = :id and (jb.type = :backupJob or jb.type = :backupCopyJob) and jo.targetvid is not null " +
					"group by jb.id, jo.targetvid ";
		} else {
			// The group query matches jobs in the group itself or in groups whose groupid column
			// holds the id, which is one level of child groups.
			if (id != null) { // for generate report in job group
				sql = "select jb.name, jo.targetvid, jb.type, jb.targetStorageType " +
						"from jobs jb "+
						"join groups gp on jb.groupid = gp.id " +
						"join jobobjects jo on jb.id = jo.jobid " +
						"where (gp.id = :id or gp.groupid = :id) and (jb.type = :backupJob or jb.type = :backupCopyJob) " +
						"and jo.targetvid is not null " +
						"group by jb.id, jo.targetvid ";
			} else {		// for generate report over all jobs
				sql = "select jb.name, jo.targetvid, jb.type, jb.targetStorageType " +
						"from jobs jb "+
						"join jobobjects jo on jb.id = jo.jobid " +
						"where (jb.type = :backupJob or jb.type = :backupCopyJob) " +
						"and jo.targetvid is not null " +
						"group by jb.id, jo.targetvid ";
			}
		}
		Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
		// Only the single-job and group queries contain :id, so it is bound only when id is
		// non-null; a null id with isGroup false leaves :id unbound in the single-job query.
		if (id != null){
			query.setParameter("id", id);
		}
		query.setParameter("backupJob", backupJob);
		query.setParameter("backupCopyJob", backupCopyJob);

		return query.setResultTransformer(new ResultTransformer() {
			@Override
			public Object transformTuple(Object[] tuple, String[] aliases) {
				// A null targetStorageType column becomes 0.
				int targetStorageType =	tuple[3] != null ? new Integer(String.valueOf(tuple[3])) : 0;
				return new ReportRecoveryPointSizeInfoDto.TargetInfoDto()
						.setJobName((String) tuple[0])
						.setTargetVid((String) tuple[1])
						.setJobType(new Integer(String.valueOf(tuple[2])))
						.setTargetStorageType(targetStorageType);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public List transformList(List collection) {
				return collection;
			}
		}).list();
	}

	/**
	 * Returns total size for selected backup object
	 *
	 * @param value size
	 * @param storageType data storage type
	 */
	private String prettyBytesReport(String value, final @N Integer storageType) {
		// Returns N/A for a forever-incremental repository or a null size, and the human-readable
		// byte string otherwise. Example: value "1048576" with a non-forever-incremental type is
		// passed to RenderingUtils.prettyBytes as 1048576L.
		String str = Lang.get("common.na");
		if (storageType== BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal()) {
			return str;
		}
		if (value != null) {
			Long val = new BigInteger(value).longValue();
			str = RenderingUtils.prettyBytes(val);
		}
		return str;
	}
}
