/*
 * Records the lifecycle of backup runs on top of SelfBackupExecutionDao and GenericResolver.
 * createExecution inserts a RUNNING row, finishExecution closes the oldest running one, and the
 * other methods delegate to the DAO. Each method turns any Throwable into
 * SelfBackupExecutionServiceException, and the @Transactional write methods roll back on any
 * Throwable.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SelfBackupExecutionService
{
	/**
	 * Used only to log each execution as it is removed.
	 */
	@Autowired
	@Qualifier( "AlerterJobs" )
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private SelfBackupExecutionDao selfBackupExecutionDao;

	@Transactional( readOnly = false, rollbackFor = Throwable.class )
	public void createExecution() throws SelfBackupExecutionServiceException
	{
		try
		{
			// added and started share one timestamp, and the row begins as RUNNING rather than
			// CREATED.
			DateTime now = DatetimeUtils.getCurrentDatetime();

			SelfBackupExecution selfBackupExecutions =
			new SelfBackupExecution().setAdded( now )
			.setStarted( now )
			.setState( SelfBackupExecution.STATE.RUNNING );
			this.gr.save( selfBackupExecutions );
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	@Transactional( readOnly = false, rollbackFor = Throwable.class )
	public void finishExecution( SelfBackupExecution.STATE state ) throws SelfBackupExecutionServiceException
	{
		try
		{
			// Only the oldest running execution is closed per call, so with two running rows a
			// stop event leaves the newer one RUNNING; with none, the call returns without any
			// change.
			List<SelfBackupExecution> executions = getRunningExecutions( 1 );
			if( executions.isEmpty()  )
				return;

			SelfBackupExecution execution = executions.get( 0 );
			DateTime now = DatetimeUtils.getCurrentDatetime();
			// Fills a missing start so the closed row always has both timestamps.
			if( execution.getStarted() == null  )
				execution.setStarted(  now );

			execution.setState( state )
			.setFinished( now );
			this.gr.save( execution );
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	@Transactional( readOnly = false, rollbackFor = Throwable.class )
	public void failNotFinishedExecutions() throws SelfBackupExecutionServiceException
	{
		try
		{
			this.selfBackupExecutionDao.failNotFinishedExecutions();
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	public void removeOlderThan( DateTime killAllBefore ) throws SelfBackupExecutionServiceException
	{
		try
		{
			this.gr.write(
			    () -> this.selfBackupExecutionDao.removeOlderThan(
			              killAllBefore,
			              selfBackupExecution -> this.alerter.l7info(
			                  "services.selfbackup.execution.removing.execution", selfBackupExecution.getAdded()
			              )
			          )
			);
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	@Transactional( readOnly = true )
	public List<SelfBackupExecution> getSucceededExecutions( int maxResults )
	throws SelfBackupExecutionServiceException
	{
		try
		{
			return this.selfBackupExecutionDao.getSucceededExecutions( maxResults );
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}


	/**
	 * maxEventCount is passed through as the DAO's maxResults.
	 */
	@Transactional( readOnly = true )
	public List<SelfBackupExecution> getRunningExecutions( int maxEventCount )
	throws SelfBackupExecutionServiceException
	{
		try
		{
			return this.selfBackupExecutionDao.getRunningExecutions( maxEventCount );
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	@Transactional( readOnly = true )
	public List<SelfBackupExecution> getFinishedExecutions( DateTime start, DateTime finish, int maxResults )
	throws SelfBackupExecutionServiceException
	{
		try
		{
			return
			this.selfBackupExecutionDao.getFinishedExecutions( start, finish, maxResults );
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}

	@Transactional( readOnly = true )
	public SelfBackupExecution getRecentExecution() throws SelfBackupExecutionServiceException
	{
		try
		{
			return this.selfBackupExecutionDao.getRecentExecution();
		}
		catch( Throwable t )
		{
			throw new SelfBackupExecutionServiceException( t );
		}
	}
}
