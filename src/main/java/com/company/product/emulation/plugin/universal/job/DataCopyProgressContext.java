/*
 * Each increaseProgress call adds a random 1 to 2 GiB to the byte total and advances progress by a
 * fixed step, so after reportCount calls progress ends near 9000. The listeners, stop flag, report
 * rate and count are stored for callers to read.
 */
package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;

/**
 *  Represents data copy flow report context. It contains data amount counter and copy progress percentage with rate reporting
 */
public class DataCopyProgressContext
{
	private static final int ONE_GB = 1024 * 1024 * 1024;

	private boolean allowStop;

	private final int reportRateMs;
	private final int reportCount;
	
	private JobProgressListener jobProgressListener;
	private JobStopListener jobStopListener;
	private long totalBytesCopied;
	private int progress;
	private final int progressStep;

	public DataCopyProgressContext(boolean allowStop, int reportRateMs, int reportCount, int initialProgress, JobProgressListener jobProgressListener, JobStopListener jobStopListener)
	{
		this.allowStop = allowStop;
		this.reportRateMs = reportRateMs;
		this.reportCount = reportCount;
		this.jobProgressListener = jobProgressListener;
		this.jobStopListener = jobStopListener;
		
		this.totalBytesCopied = 0;
		this.progress = initialProgress;
		// Integer division: initialProgress 1000 with reportCount 3 gives a step of 2666, so
		// progress ends at 8998 rather than 9000; a reportCount of 0 throws ArithmeticException.
		this.progressStep = (9000 - initialProgress) / reportCount;
	}

	public void increaseProgress()
	{
		// Math.random() is in [0, 1), so each call adds at least 1073741824 bytes and less than
		// twice that; adding as long keeps the sum from overflowing int.
		totalBytesCopied += (long) ONE_GB + (long) ((double) ONE_GB * Math.random());

		progress += progressStep;
	}

	public boolean isAllowStop()
	{
		return allowStop;
	}

	public JobProgressListener getJobProgressListener()
	{
		return jobProgressListener;
	}
	
	public JobStopListener getJobStopListener()
	{
		return jobStopListener;
	}

	public long getTotalBytesCopied()
	{
		return totalBytesCopied;
	}
	
	public long getTotalBytesCopiedUncompressed()
	{
		return (long)(totalBytesCopied * 1.5);
	}

	public int getReportRateMs()
	{
		return reportRateMs;
	}

	public int getReportCount()
	{
		return reportCount;
	}

	public int getProgress()
	{
		return progress;
	}
}
