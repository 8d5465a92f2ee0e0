/*
 * Records a replica's recovery points as savepoints of its VM in one transaction. The VM is
 * reattached, the UUIDs it already holds are collected, a savepoint is appended for each new UUID,
 * and the VM is saved; any failure rolls the whole call back.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.snapshot;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the savepoints of Hyper-V replicas: each recovery point a replication left on the replica is accounted as a
 * savepoint of the replica VM.
 */
@Service("HypervSnapshotService")
public class SnapshotService {

    @Autowired
    private GenericResolver gr;

    /**
     * Adds the savepoints the VM does not hold yet, all with the given creation date.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void discover(VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) throws SnapshotServiceException {
        try {
            // The passed VM may be detached, so it is reattached and the savepoint list is changed
            // and saved on that local copy only.
            VirtualMachine localVm = gr.reattach(vm);
            if (localVm.getSavepoints() == null) {
                localVm.setSavepoints(new ArrayList<>());
            }
            Set<String> known = localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toSet());
            for (String uuid : savepointUuids) {
                // Set.add returns false for a UUID already held or already seen earlier in the
                // array, so ["a","a"] on a VM without "a" adds one savepoint.
                if (known.add(uuid)) {
                    Savepoint savepoint = new Savepoint();
                    savepoint.setUuid(uuid);
                    savepoint.setCreated(savepointAddDate);
                    localVm.getSavepoints().add(savepoint);
                }
            }
            gr.save(localVm);
        } catch (Throwable t) {
            // Any throwable, runtime errors included, is wrapped, so callers see a single failure
            // type.
            throw new SnapshotServiceException(t);
        }
    }
}
