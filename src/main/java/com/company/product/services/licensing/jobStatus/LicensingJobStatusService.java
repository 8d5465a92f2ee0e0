/*
 * Reads and writes per-job licensing status rows through the generic resolver and builds a support
 * report from them. Lookup, removal and saving wrap any failure in
 * LicensingJobStatusServiceException. The report method only logs failures and still returns the
 * entries it had collected.
 */
package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.SupportData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicensingJobStatusService
{
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterLicensing")
	private Alerter alerter;

	@Autowired
	private JobService jobService;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void removeFor(Long id) throws LicensingJobStatusServiceException
	{
		try
		{
			// Job ids are unique in the status table, so one lookup finds the row; removing a job
			// that has no row does nothing.
			final LicensingJobStatus status = gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", id);
			if(status != null)
			{
				gr.remove(status);
			}
		}
		catch (Throwable t)
		{
			throw new LicensingJobStatusServiceException(t);
		}
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public SupportData getSupportData()
	{
		final List<SupportData.JobInfo> data = new ArrayList<>();
		try
		{
			final List<LicensingJobStatus> jobStatusList = gr.getAll(LicensingJobStatus.class);
			// Job names come back as one map, so a status whose job is missing from it is shown
			// with the localized not-available text.
			final Map<Long, String> jobNameMap = jobService.getJobNames();
			final String NA = Lang.get("commmon.na");
			for (LicensingJobStatus jobStatus : jobStatusList)
			{
				final String jobName = jobNameMap.get(jobStatus.getJobId());
				data.add(new SupportData.JobInfo(
						jobStatus.getJobId(),
						ObjectUtils.firstNonNull(jobName, NA),
						jobStatus.getSocketState(),
						jobStatus.getSocketViolationDate(),
						jobStatus.getVmState(),
						jobStatus.getVmViolationDate(),
						jobStatus.getProtectedVmState(),
						jobStatus.getProtectedVmViolationDate()
				));
			}
		}
		catch (Throwable t)
		{
			// The report is still returned with the entries built before the failure, for example
			// two entries if the third row throws.
			alerter.error(t);
		}
		return new SupportData(data);
	}

	public LicensingJobStatus getFor(Job job) throws LicensingJobStatusServiceException
	{
		try
		{
			// A null job also ends up as the wrapped exception, because its id is read inside the
			// try.
			return gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", job.getId());
		}
		catch (Throwable t)
		{
			throw new LicensingJobStatusServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void saveStatus(LicensingJobStatus status) throws LicensingJobStatusServiceException
	{
		try
		{
			// A status with a valid id has its fields copied onto the loaded row, which keeps that
			// row's identity; any other status is saved as a new row.
			if(ValidationUtils.isValidId(status.getId()))
			{
				final LicensingJobStatus current = gr.get(LicensingJobStatus.class, status.getId());
				current.copyFrom(status);
				gr.save(current);
			}
			else
			{
				gr.save(status);
			}
		}
		catch (Throwable t)
		{
			throw new LicensingJobStatusServiceException(t);
		}
	}
}
