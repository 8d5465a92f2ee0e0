/*
 * Report of licensing status per job, built by the job status service: one JobInfo for each stored
 * status, holding the job's id, display name, and each limit's state and violation date. All
 * fields are set only through the constructors.
 */
package com.company.product.services.licensing.jobStatus.model;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Support data wrapper
 */
public class SupportData
{
	/**
	 * Holds the caller's list as given; the service passes the list it filled, which is empty when
	 * no statuses exist.
	 */
	private final List<JobInfo> jobInfo;

	public SupportData(List<JobInfo> jobInfo)
	{
		this.jobInfo = jobInfo;
	}

	public static class JobInfo
	{
		private Long id;
		private String name;
		private LicensingJobStatus.LIMIT_STATE socketState;
		private DateTime socketViolationDate;
		private LicensingJobStatus.LIMIT_STATE vmState;
		private DateTime vmViolationDate;
		private LicensingJobStatus.LIMIT_STATE protectedVmState;
		private DateTime protectedVmViolationDate;

		public JobInfo(
				Long id,
				String name,
				LicensingJobStatus.LIMIT_STATE socketState,
				DateTime socketViolationDate,
				LicensingJobStatus.LIMIT_STATE vmState,
				DateTime vmViolationDate,
				LicensingJobStatus.LIMIT_STATE protectedVmState,
				DateTime protectedVmViolationDate
		)
		{
			this.id = id;
			this.name = name;
			this.socketState = socketState;
			this.socketViolationDate = socketViolationDate;
			this.vmState = vmState;
			this.vmViolationDate = vmViolationDate;
			this.protectedVmState = protectedVmState;
			this.protectedVmViolationDate = protectedVmViolationDate;
		}
	}
}
