/*
 * Collects realtime replication logs by delegating to RealtimeReplicationJobService, first journal
 * service logs and then source IO filter logs, passing the request's progress listener to both.
 * When the journal result or its list is null, the source result is returned unchanged, possibly
 * null. Otherwise the source entries are appended to the journal list, and a null source result or
 * list adds nothing.
 */
package com.company.product.services.realtime;

import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.TransporterServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationLogsService {
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    public CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException {
        CollectLogResponse response = realtimeReplicationJobService.collectJournalServiceLogs(request.getProgressListener());
        CollectLogResponse responseSourceIoFilter = realtimeReplicationJobService.collectSourceIOFilterLogs(request.getProgressListener());
        if (response == null || response.getCollectedFiles() == null) {
            response = responseSourceIoFilter;
        } else if (response.getCollectedFiles() != null && responseSourceIoFilter != null && responseSourceIoFilter.getCollectedFiles() != null) {
            response.getCollectedFiles().addAll(responseSourceIoFilter.getCollectedFiles());
        }
        return response;
    }
}
