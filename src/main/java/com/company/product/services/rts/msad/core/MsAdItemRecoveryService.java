/*
 * Serves Active Directory item recovery: listing, item details, recovery, searches, user-password
 * reports, and session and operation housekeeping. Most calls check
 * VersionService.isProductionMode(). Outside production they answer from a locally created
 * emulator instead of the injected operation beans. In production each call is handed to one
 * operation bean or to the inherited RtsItemRecoveryService logic, which also supplies the session
 * contexts that getOperationResult looks up.
 */
package com.company.product.services.rts.msad.core;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.operations.MsAdCreateRecoveredUserReportOperation;
import com.company.product.services.rts.msad.core.operations.MsAdEmulatorOperations;
import com.company.product.services.rts.msad.core.operations.MsAdItemInfoOperation;
import com.company.product.services.rts.msad.core.operations.MsAdListOperation;
import com.company.product.services.rts.msad.core.operations.MsAdRecoveryOperation;
import com.company.product.services.rts.msad.core.operations.MsAdSearchOperation;
import com.company.product.services.rts.msad.core.operations.MsAdSearchResultOperation;
import com.company.product.services.rts.msad.core.operations.MsAdUnmountOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsAdItemRecoveryService extends RtsItemRecoveryService {

    /**
     * This field is not injected. getEmulatorService creates it on the first non-production call
     * and reuses it after that.
     */
    private MsAdEmulatorOperations msAdEmulatorOperations;
    @Autowired
    private MsAdListOperation msAdListOperation;
    @Autowired
    private MsAdUnmountOperation msAdUnmountOperation;
    @Autowired
    private MsAdItemInfoOperation msAdItemInfoOperation;
    @Autowired
    private MsAdRecoveryOperation msAdRecoveryOperation;
    @Autowired
    private MsAdSearchOperation msAdSearchOperation;
    @Autowired
    private MsAdSearchResultOperation msAdSearchResultOperation;
    @Autowired
    private MsAdCreateRecoveredUserReportOperation msAdCreateRecoveredUserReportOperation;


    @Override
    public boolean removeOperation(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().removeOperation(uuid, operationId);
        }
        return super.removeOperation(uuid, operationId);
    }

    @Override
    public OperationStatus getOperationState(String uuid, String operationId)  throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().getOperationState(uuid, operationId);
        }
        return super.getOperationState(uuid, operationId);
    }

    @Override
    public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        // The unmount runs first, and the inherited close runs only if it returns normally. Unlike
        // most methods here, this one does not switch to the emulator outside production.
        msAdUnmountOperation.run(request);
        super.closeAgentSession(request);
    }

    public String list(ListPathRequest request) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().list(request);
        }

        return msAdListOperation.run(request);
    }

    public String getExtendedInfo(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().getExtendedInfo(request);
        }
        return msAdItemInfoOperation.run(request);
    }

    /**
     * Returns null when either id is null. Every other failure is wrapped in a new
     * RtsItemRecoveryServiceException, including the missing-session exception thrown below and
     * any error from an unknown operation id.
     */
    public Result getOperationResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            if (!VersionService.isProductionMode()) {
                return getEmulatorService().getOperationResult(sessionUuid, operationId);
            }
            if (operationId == null ||
                    sessionUuid == null) {
                return null;
            }
            // The context is looked up under the ITEM_RECOVERY_SERVICE key and cast. A context of
            // another type fails with ClassCastException, which the catch below then wraps.
            AbstractSessionContext context = (AbstractSessionContext) getSessionContext("ITEM_RECOVERY_SERVICE", sessionUuid);
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            // Holding the context's lock makes the map lookup and the result read one step for any
            // other code that holds the same lock.
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = (ItemRecoveryOperation) context.getOperations().get(operationId);
                return op.getResult();
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    public String recover(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
        // The condition is the reverse of the one in the other methods, but the routing is the
        // same: production goes to the recovery bean and everything else goes to the emulator.
        if (VersionService.isProductionMode()) {
            return msAdRecoveryOperation.run(request);
        }
        return getEmulatorService().recover(request);
    }

    /**
     * This method, search and getMsAdSearchListResult do not check for production mode, so they
     * always use the real operation beans.
     */
    public CreateRecoveredUserReportResponse createUserPasswordReport(CreateRecoveredUserReportRequest request) throws RtsItemRecoveryServiceException {
        return  msAdCreateRecoveredUserReportOperation.run(request);
    }

    public String  search(MsAdItemSearchRequest request) throws RtsItemRecoveryServiceException {
        // A filter whose criteria map contains a DEFAULT_TYPE key goes to the inherited generic
        // search, whatever that key's value is. Any other filter goes to the Active Directory
        // search operation.
        if (request.getFilter().getCriteria().containsKey("DEFAULT_TYPE") ) {
            return super.search(request.getSessionUuid(), request.getPath(), request.getFilter());
        } else {
            return msAdSearchOperation.run(request);
        }
    }

    public FlrSessionListResult getMsAdSearchListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return  msAdSearchResultOperation.run(uuid, operationId);
    }

    /**
     * Creates the emulator on first use and returns the same instance afterwards.
     */
    private MsAdEmulatorOperations getEmulatorService() {
        if (msAdEmulatorOperations == null) {
            msAdEmulatorOperations = new MsAdEmulatorOperations();
        }
        return msAdEmulatorOperations;
    }
}
