/*
 * Drives snapshot work on a Nutanix machine and records replicated snapshots as savepoints.
 * create, remove and revert each send one request to the cluster. Each then hands the returned
 * task id to waitForSuccess, which blocks until the task ends and turns any outcome but success
 * into a NutanixDiscoveryServiceException. discover instead reads each snapshot directly and
 * stores the results from inside one gr.write block. Unexpected throwables are wrapped, so callers
 * only ever see NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.snapshot;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The snapshots of the Nutanix machines: creation, removal and revert through the cluster's tasks,
 * and the snapshots a replication left on a replica, accounted as its savepoints.
 */
@Service("NutanixSnapshotService")
public class SnapshotService {

    /**
     * Path prefix of the snapshot endpoint. It is posted to as is for creation, and an escaped
     * snapshot id follows it for reads and deletes, e.g. "/snapshots/abc".
     */
    private static final String SNAPSHOTS = "/snapshots/";

    @Autowired
    private GenericResolver gr;

    /**
     * Takes the warning for each snapshot the cluster no longer has.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Takes a snapshot of the machine and returns its uuid.
     */
    public String create(VirtualMachine vm, ApiClient2 apiClient, StopListener stopListener) throws NutanixDiscoveryServiceException {
        try {
            // The body has the shape {"snapshot_specs": [spec]} with a single spec; the
            // LinkedHashMap keeps the two keys in the order they are added.
            Map<String, Object> spec = new LinkedHashMap<>();
            spec.put("vm_uuid", vm.getUuid());
            // The time suffix gives repeated snapshots of one machine distinct names: a machine
            // named web at millisecond 1500 gives "web-1500".
            spec.put("snapshot_name", vm.getName() + "-" + System.currentTimeMillis());
            Map<String, Object> body = Collections.singletonMap("snapshot_specs", Collections.singletonList(spec));
            CreateDtoAcropolisReturnValueDTOTaskIdDTO response = apiClient.invokeAPI("POST", SNAPSHOTS, null, body,
                    CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
            GetDtoErgonTaskDTO task = waitForSuccess(vm, response, apiClient, stopListener);
            // The new snapshot's id arrives only through the finished task's entity list. A
            // missing or empty list leaves nothing to return, so it becomes a localized error
            // naming the machine.
            if (task.getEntityList() == null || task.getEntityList().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.snapshot.no.id", vm.getName()));
            }
            return task.getEntityList().get(0).getEntityId();
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void remove(VirtualMachine vm, String snapshotId, ApiClient2 apiClient, StopListener stopListener) throws NutanixDiscoveryServiceException {
        try {
            // The id is escaped before it joins the path. The finished task is awaited only to
            // confirm success; its contents are not used.
            CreateDtoAcropolisReturnValueDTOTaskIdDTO response = apiClient.invokeAPI("DELETE", SNAPSHOTS + ApiClient2.escape(snapshotId),
                    null, null, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
            waitForSuccess(vm, response, apiClient, stopListener);
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Restores the machine to the snapshot, its network settings included.
     */
    public void revert(VirtualMachine vm, String snapshotId, ApiClient2 apiClient, StopListener stopListener) throws NutanixDiscoveryServiceException {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("snapshot_uuid", snapshotId);
            body.put("restore_network_configuration", true);
            CreateDtoAcropolisReturnValueDTOTaskIdDTO response = apiClient.invokeAPI("POST",
                    "/vms/" + ApiClient2.escape(vm.getUuid()) + "/restore", null, body, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
            waitForSuccess(vm, response, apiClient, stopListener);
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Adds the snapshots that still stand on the cluster to the machine's savepoints; a snapshot the
     * cluster no longer knows is left out with a warning.
     */
    public void discover(VirtualMachine vm, String[] savepointUuids, DateTime created, ApiClient2 apiClient) throws NutanixDiscoveryServiceException {
        try {
            // The whole loop, cluster reads included, runs inside this one write. The machine is
            // saved once, after every uuid has been handled; an empty array still saves it
            // unchanged.
            gr.write(() -> {
                // The reattached copy, not the vm passed in, is the one changed and saved.
                VirtualMachine local = gr.reattach(vm);
                for (String uuid : savepointUuids) {
                    Map<String, Object> snapshot;
                    try {
                        snapshot = apiClient.invokeAPI("GET", SNAPSHOTS + ApiClient2.escape(uuid), null, null,
                                new TypeToken<Map<String, Object>>() { }.getType());
                    } catch (ApiException e) {
                        alerter.l7warn(Options.prefixedBy(local.getDiscoveryItem()), "nutanix.services.snapshot.not.found", uuid,
                                local.getName());
                        continue;
                    }
                    // A null response or a missing snapshot_name falls back to the uuid as the
                    // name. Every savepoint gets the same created time from the caller.
                    Object name = snapshot == null ? null : snapshot.get("snapshot_name");
                    local.getSavepoints().add(new Savepoint().setUuid(uuid).setName(name == null ? uuid : name.toString()).setCreated(created));
                }
                gr.save(local);
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private GetDtoErgonTaskDTO waitForSuccess(VirtualMachine vm, CreateDtoAcropolisReturnValueDTOTaskIdDTO response, ApiClient2 apiClient,
            StopListener stopListener) throws Exception {
        // A null response passes a null task uuid on to waitForTask.
        GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(response == null ? null : response.getTaskUuid(), stopListener, apiClient);
        // Any final status other than SUCCEEDED throws, naming the machine and the reason
        // NutanixUtils reads from the task.
        if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.snapshot.task.failed", vm.getName(),
                    NutanixUtils.getTaskFailReason(task)));
        }
        // Returned so create can read the entity list of the finished task.
        return task;
    }
}
