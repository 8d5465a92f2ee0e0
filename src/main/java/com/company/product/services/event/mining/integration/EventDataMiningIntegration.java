/*
 * Declares the operations a data-mining layer offers over stored events: filtered event lists,
 * alarm snapshots paged by offset and limit, grouped counts returned as Object arrays, and alarm
 * lists per job or tape cartridge. It also covers the latest alarm for a related item, digest
 * email data and dismissing events by criteria. getDigestEmailInfo is the only method declared to
 * throw SQLException.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public interface EventDataMiningIntegration {
	
	public ListResult getEventsByCriteria(Filter filter, List<Long> levelLParams, List<Long> validLParams);

	/**
	 * Long... ids is variadic, so callers may pass no ids, several ids, or an array.
	 */
	public AlarmsJobSnapshotDto getAlarmSnapshot(Long severity, int offset, int limit, Long... ids);

	public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String name,
                                                    int offset, int limit);

	public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs);

	/**
	 * Each grouped-count method returns rows as Object arrays, so callers must know each row's
	 * column order and types to read them.
	 */
	public List<Object[]> getCountByType();

	public List<Object[]> getCountBySource();
	
	/**
	 * getCountBySource has three overloads: no argument, a list of Integer types, or a single int
	 * source.
	 */
	public List<Object[]> getCountBySource(List<Integer> types);
	
	public List<Object[]> getCountBySource(int source);
    
	public List<Object[]> getCountByAlarmSeverity();
    

    public List<Object[]> getCountByAlarmSeverity(Long jobId);

    /**
     * Takes the same four values GetJobAlarmsRequest carries, passed as separate arguments.
     */
    public List<Event> getJobAlarms(Job job, DateTime start, DateTime finish, boolean skipDismissed);
    
    
    /**
     * Takes the two values GetTapeCartridgeAlarmsRequest carries, passed as separate arguments.
     */
    public List<Event> getTapeAlarms(TapeCartridge cartridge, boolean skipDismissed);
    
    
    public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish);

    /**
     * Gets latest alarm related with provided related parameter
     */
    public Event getLatestAlarmForRelated(@N Long relatedType, String relatedId);


    public AlarmsJobSnapshotDto getMonitoringAlarms(String name, @N String filterString, int offset, int limit);
     
    public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE rParamType);

    /**
     * Takes and returns the request and response types, so its options and results travel as whole
     * objects.
     */
    GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws SQLException;


    public List<Object[]> getDistinctEventNames(@N Integer jobId, boolean skipDismissed);
    
    

    /**
     * Returns nothing, so callers get no count or list of the events it dismissed.
     */
    public void dismissEventsWithCriteria(Filter criteria);
}
