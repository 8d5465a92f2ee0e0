/*
 * Reads and updates SelfBackupExecution rows through Hibernate Criteria and HQL on the current
 * session of the injected SessionFactory, so every method must run where a current session is
 * bound, such as inside the service's transactional methods. Lookups filter by state and
 * timestamps, cap results with maxResults and bypass the query cache. Removal walks rows in
 * ascending added order and deletes them with periodic flushes. A pair of bulk updates turns
 * leftover CREATED and RUNNING rows into FAILED.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SelfBackupExecutionDao
{

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Returns at most maxResults SUCCEEDED executions that have both timestamps, newest start
	 * first; the entities are read-only, so changes made to them are not flushed.
	 */
	public List<SelfBackupExecution> getSucceededExecutions( int maxResults )
	{
		Criteria criteria = this.sessionFactory.getCurrentSession()
		                    .createCriteria( SelfBackupExecution.class )
		                    .add( Restrictions.eq( "state", SelfBackupExecution.STATE.SUCCEEDED ) )
		                    .add( Restrictions.isNotNull( "started" ) )
		                    .add( Restrictions.isNotNull( "finished" ) )
		                    .addOrder( Order.desc( "started" ) )
		                    .setCacheable( false )
		                    .setReadOnly( true )
		                    .setMaxResults( maxResults );
		return criteria.list();
	}

	/**
	 * Oldest start first, so finishExecution's call with 1 gets the earliest-started running row;
	 * there is no timestamp filter, and unlike the other lookups the results are not read-only.
	 */
	public List<SelfBackupExecution> getRunningExecutions( int maxResults )
	{
		Criteria criteria = this.sessionFactory.getCurrentSession()
		                    .createCriteria( SelfBackupExecution.class )
		                    .add( Restrictions.eq( "state", SelfBackupExecution.STATE.RUNNING ) )
		                    .addOrder( Order.asc( "started" ) )
		                    .setCacheable( false )
		                    .setMaxResults( maxResults );
		return ( List<SelfBackupExecution> ) criteria.list();
	}

	/**
	 * Matches rows whose start or finish falls inside the inclusive range start..finish, of any
	 * state. With a window of 10:00–12:00, a run from 09:00 to 10:30 matches by its finish, while
	 * one from 09:00 to 13:00 matches neither condition.
	 */
	public List<SelfBackupExecution> getFinishedExecutions( DateTime start, DateTime finish, int maxResults )
	{

		Criteria criteria = this.sessionFactory.getCurrentSession()
		                    .createCriteria( SelfBackupExecution.class )
		                    .add( Restrictions.isNotNull( "started" ) )
		                    .add( Restrictions.isNotNull( "finished" ) )
		                    .add( Restrictions.or(
		                        Restrictions.between( "started", start, finish ),
		                        Restrictions.between( "finished", start, finish )
		                    ) )
		                    .addOrder( Order.asc( "started" ) )
		                    .setCacheable( false )
		                    .setReadOnly( true )
		                    .setMaxResults( maxResults );

		return criteria.list();
	}

	/**
	 * Returns the single SUCCEEDED execution with the latest finish time, or null when there is
	 * none.
	 */
	public SelfBackupExecution getRecentExecution()
	{
		Criteria criteria = this.sessionFactory.getCurrentSession()
		                    .createCriteria( SelfBackupExecution.class )
		                    .add( Restrictions.eq( "state", SelfBackupExecution.STATE.SUCCEEDED ) )
		                    .add( Restrictions.isNotNull( "started" ) )
		                    .add( Restrictions.isNotNull( "finished" ) )
		                    .addOrder( Order.desc( "finished" ) )
		                    .setCacheable( false )
		                    .setReadOnly( true )
		                    .setMaxResults( 1 );
		List<SelfBackupExecution> executions = criteria.list();
		return CollectionUtils.isNotNullAndNotEmpty( executions ) ? executions.get( 0 ) : null;
	}

	/**
	 * Calls beforeRemoveClosure on each execution whose added time is not after limit, then
	 * deletes it. A closure failure ends the loop as a SelfBackupExecutionServiceException, and
	 * the enclosing transaction decides what happens to rows deleted before it.
	 */
	public void removeOlderThan( DateTime limit, ExecuteParamClosure<SelfBackupExecution> beforeRemoveClosure )
	throws SelfBackupExecutionServiceException
	{
		int counter = 0;
		int fetchSize = 30;
		Criteria criteria = this.sessionFactory.getCurrentSession()
		                    .createCriteria( SelfBackupExecution.class )
		                    .addOrder( Order.asc( "added" ) )
		                    .setReadOnly( true )
		                    .setCacheable( false )
		                    .setFetchSize( fetchSize );

		// The whole table is listed; the fetch size only hints how many rows the JDBC driver reads
		// per round trip.
		List<SelfBackupExecution> list = criteria.list();
		for( SelfBackupExecution sbe : list )
		{
			// Rows come in ascending added order, so the first one added after limit ends the
			// loop; a row added exactly at limit is still removed.
			if( sbe.getAdded().isAfter( limit ) )
				break;

			try
			{
				beforeRemoveClosure.execute( sbe );
			}
			catch( Exception e )
			{
				throw new SelfBackupExecutionServiceException( e );
			}
			this.sessionFactory.getCurrentSession().delete( sbe );
			// With the post-increment check, the first flush follows the 31st deletion, the
			// counter resets to 0, and each later flush follows another 31 deletions.
			if( counter++ >= fetchSize )
			{
				counter = 0;
				this.sessionFactory.getCurrentSession().flush();
			}
		}
	}

	/**
	 * Bulk HQL updates skip the session, so entities already loaded in it keep their old state.
	 * CREATED rows get started and finished set to now, while RUNNING rows get finished equal to
	 * their own started, which gives a zero duration. The first update moves its rows to FAILED,
	 * so the second cannot match them.
	 */
	public void failNotFinishedExecutions()
	{
		DateTime now = DatetimeUtils.getCurrentDatetime();
		this.sessionFactory.getCurrentSession()
		.createQuery( "UPDATE SelfBackupExecution SET state = :newState, started = :started, finished = "
		              + ":finished WHERE state = :currentState" )
		.setParameter( "newState", SelfBackupExecution.STATE.FAILED )
		.setParameter( "currentState", SelfBackupExecution.STATE.CREATED )
		.setParameter( "started", now )
		.setParameter( "finished", now )
		.executeUpdate();

		this.sessionFactory.getCurrentSession()
		.createQuery( "UPDATE SelfBackupExecution SET state = :newState, finished = started WHERE state = "
		              + ":currentState" )
		.setParameter( "newState", SelfBackupExecution.STATE.FAILED )
		.setParameter( "currentState", SelfBackupExecution.STATE.RUNNING )
		.executeUpdate();
	}
}
