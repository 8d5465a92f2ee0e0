/*
 * Decides for each list request whether the agent's script or the generic virtual mount listing
 * answers it. An APP_CONTENTS request mounts the database at the path through the recovery service
 * and records that path in the agent context. A NORMAL request for a path the agent context
 * already knows lists directory objects. Every other request is passed on unchanged. For script
 * listings an operation is registered in the session under its lock, filled with the converted
 * items or the failure, and its id is returned once the work has finished.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.model.MsAdItemInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.VirtualMountListOperation;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists a path of the virtual mount session of an Active Directory recovery. Disks, folders and
 * the directory databases found are listed as for any virtual mount session; opening a database
 * mounts it on the machine, and paths inside it list the directory objects. Returns the id of the
 * finished operation that holds the listing.
 */
@Component
public class MsAdListOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    @Autowired
    private VirtualMountListOperation virtualMountListOperation;

    public String run(ListPathRequest request) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = getSessionContext(request.getUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getUuid()));
            }
            AgentSessionContext agentContext = context.getAgentSessionContext();
            String path = request.getPath();
            // APP_CONTENTS always means opening a database, whatever the path.
            boolean openDatabase = request.getListMode() == FlrConstants.LIST_MODE.APP_CONTENTS;
            // Only NORMAL listings of a path already in the agent context go to the script; every
            // other mode, and any unknown path, goes to the generic listing, whose own id is
            // returned.
            if (!openDatabase && !(request.getListMode() == FlrConstants.LIST_MODE.NORMAL && agentContext.isPathInList(path))) {
                return virtualMountListOperation.run(request, RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE);
            }
            // Registered under the session lock before any script runs, so the session holds the
            // operation while the work is in progress.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(true);
            synchronized (context.getLOCK()) {
                context.getOperations().put(operation.getId(), operation);
            }
            try {
                ScriptResponse response;
                if (openDatabase) {
                    // The script gets the path converted for the agent's machine, while the agent
                    // context records the path as the client sent it, and only once.
                    response = msAdRecoveryService.mountAD(agentContext, RtsUtils.convertPath(agentContext, path));
                    if (!agentContext.isDatabaseInList(path)) {
                        agentContext.addDatabasePath(path);
                    }
                } else {
                    response = msAdRecoveryService.list(agentContext, path, request.getListFilter());
                }
                ScriptResponseData<MsAdItemInfo> data = response.getResult(MsAdItemInfo.class);
                // Each item the script reports becomes one restorable item, in the same order; an
                // empty result gives an empty listing with OK status.
                RestorableItem[] items = new RestorableItem[data.getData().size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = data.getData().get(i).toItem();
                }
                FlrSessionListResult result = new FlrSessionListResult(items, path, true, true, FlrConstants.LIST_RESULT.OK,
                        null, null, items.length);
                synchronized (context.getLOCK()) {
                    operation.setResult(result).setSucceeded().setFound(items.length);
                }
                alerter.l7info("services.rts.list.done", context.getUuid(), items.length, path);
            } catch (Throwable t) {
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                throw t;
            }
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
