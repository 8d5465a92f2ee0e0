/*
 * Holds a job, hypervisor type, source item vid and job activity, all set once in the constructor
 * and returned by the matching getters. Every other EventParameters getter returns null, so an
 * event listener built from this object sees no source object, job execution, target or
 * transporter.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The class performs role of simple stub to allow proper initialization of event listeners while running
 * volatile objects cleanups during service startup.
 */
public class VolatileObjectEventParameters implements EventParameters
{

	protected final Job job;
	protected final CommonConstants.HvType hvType;
	protected final String sourceItemVid;
	protected final EventConstants.ACTIVITY activity;


	/**
	 * Stores the four references as given and does no validation or copying of its own.
	 */
	public VolatileObjectEventParameters(@N Job job, @N CommonConstants.HvType hvType, @N String sourceItemVid, @N EventConstants.ACTIVITY activity)
	{
		this.job = job;
		this.hvType = hvType;
		this.sourceItemVid = sourceItemVid;
		this.activity = activity;
	}

	@Override
	public CommonConstants.HvType getHvType()
	{
		return hvType;
	}

	@Override
	public Job getJob()
	{
		return job;
	}

	/**
	 * Null here and in the job execution, target and transporter getters below, since a cleanup
	 * has no running job execution or target to report.
	 */
	@Override
	public SourceObject getSourceObject()
	{
		return null;
	}

	@Override
	public JobExecution getJobExecution()
	{
		return null;
	}

	@Override
	public String getSourceVid()
	{
		return sourceItemVid;
	}

	@Override
	public String getTargetVid()
	{
		return null;
	}

	/**
	 * Returns null like the other target getters.
	 */
	@Override
	public String getTargetCurrentName() {
		return null;
	}

	@Override
	public EventConstants.ACTIVITY getJobActivity()
	{
		return activity;
	}

	@Override
	public String getTargetName()
	{
		return null;
	}

	@Override
	public String getResolvedTargetName()
	{
		return null;
	}

	@Override
	public String getTargetStorageVid()
	{
		return null;
	}

	@Override
	public String getTargetLuVid()
	{
		return null;
	}

	@Override
	public TransporterHost getSourceTransporter()
	{
		return null;
	}

	@Override
	public TransporterHost getTargetTransporter()
	{
		return null;
	}

	/**
	 * Prints only the job and source item vid on separate lines; hvType and activity are left out.
	 */
	@Override
	public String toString()
	{
		return "VolatileObjectEventParameters{\n" +
				"job=" + job +
				",\n sourceItemVid='" + sourceItemVid + '\'' +
				'}';
	}
}
