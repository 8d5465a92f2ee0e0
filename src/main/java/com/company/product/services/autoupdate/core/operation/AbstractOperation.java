/*
 * Base class for auto-update operations that supplies injected services and shared guards. A
 * subclass takes the static LOCK, calls ensureValidStateForCreate and sets its own state inside
 * the same block, so only one operation can claim the auto-update state at a time. checkFreeSpace
 * guards disk writes, and the helpers build progress listeners and lock owners.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.operation.OperationService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOperation {

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    @Autowired
    protected AutoUpdateService autoUpdateService;

    @Autowired
    protected MaintenanceService maintenanceService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    /**
     * Static, so every subclass shares one monitor; the state check and the state change must both
     * happen inside it for the pair to be atomic.
     */
    protected static final Object LOCK = new Object();

    /**
     * Key under which the running operation is registered with OperationService as unique.
     */
    protected static String AUTO_UPDATE_VID = "auto_update-1";


    /**
     * Rejects a new operation while the state is downloading, updating the product or updating
     * remote transporters; any other state, including failed or succeeded ones, passes. State is
     * checked before the master-tenant rule, so a busy run is reported first even off the master
     * tenant.
     */
    protected void ensureValidStateForCreate() throws AutoUpdateServiceException {
        AutoUpdateState state = autoUpdateService.getStateCopy();
        if(AutoUpdateState.STATE.DOWNLOADING.equals(state.getState()) || AutoUpdateState.STATE.UPDATING_PRODUCT.equals(state.getState()) || AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.equals(state.getState())) {
            final String message = Lang.get("autoupdate.already.running");
            throw new AutoUpdateServiceException(message);
        }
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        if(!isMasterTenant) {
            final String message = Lang.get("autoupdate.not.mt");
            throw new AutoUpdateServiceException(message);
        }
    }


    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }


    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base", actionName));
    }

    protected void checkFreeSpace(File targetPath) throws AutoUpdateServiceException {
        // Usable space is divided by 1 GiB (1073741824 bytes) with integer division, so 1.5 GiB
        // gives 1 and passes, while 900 MiB gives 0 and throws.
        long freeSpaceGb = targetPath.getUsableSpace() / (1024*1024*1024);
        alerter.l7info("autoupdate.check.free.space", freeSpaceGb, targetPath.getFreeSpace(), targetPath.getUsableSpace(), 1L);
        if(freeSpaceGb < 1) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.not.enough.free.space"));
        }
    }
}
