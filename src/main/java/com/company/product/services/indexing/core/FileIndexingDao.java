/*
 * Deletes and totals the database rows that back file indexing: disk volume entries and the
 * savepoint rows they point to, removed either by one savepoint row id or by a backup repository
 * uuid. Each method runs native SQL on the Hibernate session bound to the caller's context, so
 * callers must already hold one, such as a Spring transaction. The delete methods also time
 * themselves and log the duration at debug level when it passes the shared threshold.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.util.logging.Alerter;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class FileIndexingDao 
{
	@Autowired
	private SessionFactory sessionFactory;

	@Autowired @Qualifier("AlerterMain")
	private Alerter alerter;
	
	public int deleteDiskVolumeInfos(long fileIndexingSavepointId)
	{
		long startTime = System.currentTimeMillis();
		
		try
		{ 
			// getCurrentSession does not open a session; it returns the one bound to the running
			// context, so this fails unless the caller set one up first.
			Session session = sessionFactory.getCurrentSession();

			String sql = "DELETE FROM FileIndexingDiskVolumeInfo WHERE FileIndexingSavepointId = :fileIndexingSavepointId";
			
			return session.createNativeQuery(sql)
				.setParameter("fileIndexingSavepointId", fileIndexingSavepointId)
				.executeUpdate();
		}
		finally
		{
			// Measured in the finally block so the duration is logged even when the delete throws;
			// the test is strict, so with a threshold of 3, a 5 ms call is logged and a 3 ms call
			// is not.
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.debug(String.format("FileIndexingDao.deleteDiskVolumeInfos: %sms.", elapsedTime));				
		}
	}
	
	public int deleteDiskVolumeInfos(String backupRepositoryUuid)
	{
		long startTime = System.currentTimeMillis();
		
		try
		{ 
			Session session = sessionFactory.getCurrentSession();

			// Disk volume rows are found through their savepoint rows, so this must run before
			// deleteFileIndexingSavepoint(String) for the same repository; once those savepoint
			// rows are gone the subquery matches nothing and the volume rows stay behind.
			String sql = "DELETE FROM FileIndexingDiskVolumeInfo WHERE FileIndexingSavepointId IN ( "
					+ "SELECT Id FROM FileIndexingSavepoints WHERE BackupRepositoryUuid = :backupRepositoryUuid )";
			
			return session.createNativeQuery(sql)
				.setParameter("backupRepositoryUuid", backupRepositoryUuid)
				.executeUpdate();
		}
		finally
		{
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.debug(String.format("FileIndexingDao.deleteDiskVolumeInfos: %sms.", elapsedTime));				
		}
	}
	
	public int deleteFileIndexingSavepoint(long fileIndexingSavepointId)
	{
		long startTime = System.currentTimeMillis();
		
		try
		{ 
			Session session = sessionFactory.getCurrentSession();
	
			String sql = "DELETE FROM FileIndexingSavepoints WHERE Id = :fileIndexingSavepointId";
			
			return session.createNativeQuery(sql)
				.setParameter("fileIndexingSavepointId", fileIndexingSavepointId)
				.executeUpdate();
		}
		finally
		{
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.debug(String.format("FileIndexingDao.deleteFileIndexingSavepoint: %sms.", elapsedTime));				
		}
	}

	public int deleteFileIndexingSavepoint(String backupRepositoryUuid)
	{
		long startTime = System.currentTimeMillis();
		
		try
		{ 
			Session session = sessionFactory.getCurrentSession();

			String sql = "DELETE FROM FileIndexingSavepoints WHERE BackupRepositoryUuid = :backupRepositoryUuid";
			
			return session.createNativeQuery(sql)
				.setParameter("backupRepositoryUuid", backupRepositoryUuid)
				.executeUpdate();
		}
		finally
		{
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.debug(String.format("FileIndexingDao.deleteFileIndexingSavepoint: %sms.", elapsedTime));				
		}		
	}

	@SuppressWarnings("unchecked")
	public long getFileIndexingDataSizeBytes() {
		Session session = sessionFactory.getCurrentSession();

		// DISTINCT applies to the (uuid, Size) pair, so two savepoint rows that share a uuid and
		// both have size 100 add 100 to the total once, not 200.
		String sql = "SELECT SUM(t.Size) FROM ( "
				+ "SELECT DISTINCT(uuid) AS UUID, Size AS Size FROM FileIndexingSavepoints"
			+ " ) AS t";
		
		NativeQuery<BigDecimal> q = session.createNativeQuery(sql);
		
		BigDecimal result = q.uniqueResult();
		// SUM over no rows yields SQL NULL, so an empty table reports 0 bytes instead of failing
		// on unboxing.
		return result == null ? 0L : result.longValue();
	}

}
