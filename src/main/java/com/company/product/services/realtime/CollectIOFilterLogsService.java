/*
 * Gathers log files into the storage temp folder from two sets of hosts: transporters whose
 * runtime info reports journal service support, and every ESX host in the cluster of each
 * IoFilter. For each host it sends a GetLogRequest through a realtime replication client,
 * Base64-decodes the returned data and writes it to a file named after the host and the returned
 * file name. Each host reached yields one entry, with a null file when fetching fails. A
 * ProgressListener that reports stopped halts collection and deletes the files gathered so far.
 * run merges the two lists, with journal service entries first.
 */
package com.company.product.services.realtime;

import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.nakivo.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectIOFilterLogsService {

    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private EsxHostService esxHostService;

    public CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException {
        // Journal service logs are collected before source IO filter logs, and both run even if
        // the listener stops during the first; the second then skips each request.
        CollectLogResponse response = collectJournalServiceLogs(request.getProgressListener());
        CollectLogResponse responseSourceIoFilter = collectSourceIOFilterLogs(request.getProgressListener());
        // If the journal result or its list is null, the source result is returned as is, which
        // may itself be null; otherwise source entries are appended to the journal list, and a
        // null source result adds nothing.
        if (response == null || response.getCollectedFiles() == null) {
            response = responseSourceIoFilter;
        } else if (response != null && response.getCollectedFiles() != null &&
                responseSourceIoFilter != null && responseSourceIoFilter.getCollectedFiles() != null) {
            response.getCollectedFiles().addAll(responseSourceIoFilter.getCollectedFiles());
        }
        return response;
    }

    private CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            // Every IoFilter is visited, and the hosts of its cluster are asked in the order
            // esxHostService returns them.
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            collectedLogHolder = new ArrayList<>();
            for (IoFilter ioFilter : ioFilters) {
                Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                for (EsxHost esxHost : esxHostList) {
                    // collect never throws, so one failing host does not stop the loop; it only
                    // adds an entry with a null file.
                    collectedLogHolder.add(collect(tempFolder, esxHost.getHostname(), true, progressListener));
                    if (progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        // This break leaves only the inner host loop, so later IoFilters are still
                        // visited; callGetLog then sends nothing for their hosts because the
                        // listener is stopped, and the finally block deletes every file gathered.
                        break;
                    }
                }
            }

            // After a stop this response still lists its entries, although the finally block has
            // already deleted their files.
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            // Any exception here, such as from the temp folder or the lookups, returns null, so
            // run falls back to the other result.
            return null;
        } finally {
            // collectedLogHolder is still null when the failure comes before the list is created,
            // so there is nothing to delete then.
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    private CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener){
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            // Only transporters with journal service support are asked, so an empty filtered list
            // yields a response with an empty list.
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for (int i = 0; i < transporters.size(); i++) {
                TransporterHost th = transporters.get(i);
                // Journal service hosts are queried by getHost() with isSource false, while ESX
                // hosts are queried by hostname with isSource true.
                collectedLogHolder.add(collect(tempFolder, th.getHost() , false, progressListener));
                if (progressListener != null && progressListener.isStopped()) {
                    doCleanup = true;
                    break;
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t){
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Returns a new list holding the transporters whose runtime info reports journal service
     * support, in their input order.
     */
    private List<TransporterHost> collectTransporterHasJournalService(List<TransporterHost> transporters){
        List<TransporterHost> result = new ArrayList<>();
        for(TransporterHost transporterHost: transporters){
            if(transporterHost.getRuntimeInfo().isJournalServiceSupport()){
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Never throws: any failure is logged and turned into an entry with a null file, so every host
     * reached gets exactly one entry.
     */
    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource, ProgressListener progressListener) {
        CollectLogResponse.CollectedFileHolder response;
        try {
            File result = callGetLog(tempFolder, host, isSource, progressListener);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }
        return response;
    }

    private File callGetLog(File tempFolder, String hostId, boolean isSource, ProgressListener progressListener) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        // A fresh random id is used for each request.
        getLogRequest.setId(UUID.randomUUID().toString());
        // source IO filter hosts and journal service hosts are queried on different ports
        RealtimeReplicationServiceImpl realtimeReplicationService = new RealtimeReplicationServiceImpl(new RealtimeReplicationHostInfo(hostId, isSource? 33088 : 33089), null, null);
        try{
            // When the listener is already stopped, no request is sent and null is returned.
            if(progressListener == null || !progressListener.isStopped()){
                GetLogResponse result = (GetLogResponse) realtimeReplicationService.sendRequest(getLogRequest);
                // Both a file name and data are required; if either is missing, an error is logged
                // and null is returned.
                if(result.getFileName()!=null && result.getData()!=null) {
                    // For example, host esx1 with returned name journal.log gives the file
                    // esx1_journal.log in tempFolder.
                    File logFile = new File(tempFolder, hostId + "_" + result.getFileName());
                    // The returned name is joined to tempFolder, so a name such as x/../../y gives
                    // esx1_x/../../y, which resolves to the folder above tempFolder; such a file
                    // is refused and nothing is written.
                    if (!isInsideFolder(tempFolder, logFile)) {
                        alerter.error("Invalid log file name received from host: " + hostId);
                        return null;
                    }
                    // try-with-resources closes the stream even when writing fails; an IOException
                    // here is only printed, and logFile is still returned.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(logFile)) {
                        byte data[] = Base64.decodeBase64(result.getData());
                        fileOutputStream.write(data);
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                    return logFile;
                }else{
                    alerter.error("Result get Log is null of host: " + hostId);
                }
            }else{
                alerter.warn("Stop listener is called. So don't wait the result from API");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Path.startsWith compares whole name elements, so /tmp/abc does not count as inside
        // /tmp/ab, and both paths are made canonical first so links and .. segments are resolved.
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }
}
