/*
 * Prunes stored monitoring data in three passes, and each pass deletes one data point type against
 * its own cutoff, counted back from a single start time: one day for ONE_HOUR, one week for
 * ONE_DAY and one year for ONE_WEEK. Each pass repeats the DAO delete through runCleanupUntilDone.
 * A pass that removed anything is logged with its count and the seconds since the start. Any
 * failure is rethrown as VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareMonitoringDataCleanOperation  {
	
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;

	@Autowired
	private MonitoringCollectedDataDao monitoringCollectedDataDao;
	
	public void run() throws VmwareMonitoringServiceException {
		try {
			// One timestamp serves both as the base for every cutoff and as the start for every
			// elapsed-time log. The seconds reported by later passes therefore include the time
			// spent by earlier ones.
			DateTime dateTime = DatetimeUtils.getCurrentDatetime();
			int recordsCleaned = 0;
			//remove 1-min data older than 1 day
			recordsCleaned = runCleanupUntilDone(dateTime.plusDays(-1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR);
			if (recordsCleaned > 0) {
				alerter.l7info("monitoring.service.data.collection.hour.clean.finished", "1-minute", recordsCleaned, Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
			}

			//remove 10-min data older than 1 week
			recordsCleaned = runCleanupUntilDone(dateTime.plusWeeks(-1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY);
			if (recordsCleaned > 0) {
				alerter.l7info("monitoring.service.data.collection.hour.clean.finished", "10-minutes", recordsCleaned, Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
			}

			//remove 1-hour data older than 1 year
			recordsCleaned = runCleanupUntilDone(dateTime.plusYears(-1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK);
			if (recordsCleaned > 0) {
				alerter.l7info("monitoring.service.data.collection.hour.clean.finished", "1-hour", recordsCleaned, Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
			}
		} catch(Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}
	
	/**
	 * Calls the DAO delete over and over until a call returns zero or less, or until 101 rounds
	 * have each deleted something. The returned total adds up the counts of the calls made before
	 * the loop breaks. For example, returns of 500, 500 and then 0 give a total of 1000 after
	 * three calls.
	 */
	private int runCleanupUntilDone(DateTime dateTime, MonitoringCollectedData.DATA_POINT_TYPE type) {
		int total = 0;
		int rounds = 0;
		while (true) {
			int deletedInThisRun = monitoringCollectedDataDao.deleteMonitoringCollectedDataAfterDate(dateTime, type);
			// The round cap ends the loop even when every call keeps deleting rows, so a single
			// pass cannot run without end.
			if (deletedInThisRun <= 0 || rounds > 100) {
				break;
			}

			total = total + deletedInThisRun;
			rounds ++;
		}
		return total;
	}
}
