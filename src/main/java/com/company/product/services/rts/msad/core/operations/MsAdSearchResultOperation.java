package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchResult;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.utils.ObjectUtils;

import org.springframework.stereotype.Component;

/**
 * 
 * Class MsAdSearchResultOperation.
 * Returns the result of a particular ms ad search operation
 *
 */
@Component
public class MsAdSearchResultOperation extends AbstractMsAdOperation {

    /**
     * Method run.
     * @param uuid String
     * @param operationUUID String
     * @return FlrSessionListResult
     * @throws RtsItemRecoveryServiceException 
     */
    public FlrSessionListResult run(String uuid, String operationUUID) throws RtsItemRecoveryServiceException {
        // Every failure, including unknown operation ids, timeouts and a wrong result type,
        // reaches the caller as RtsItemRecoveryServiceException.
        try {
            
            // retrieve session context
            VirtualMountSessionContext context = 
                    (VirtualMountSessionContext)ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
                     
            // synchronize on the session context
            synchronized (context.getLOCK()) {                
                                
                // get context recovery operation details
                ItemRecoveryOperation operation = retrieveSuccessfulOperation(context, operationUUID);
                // get result and validate it (we expect a ms ad search result)
                Result r = operation.getResult();
                // Other operation types stored in the same session are rejected rather than cast.
                if (!(r instanceof MsAdItemSearchResult)) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.operation.not.list")); 
                }
                
                MsAdItemSearchResult sr = (MsAdItemSearchResult)r;
                
                // Construct response to client
                RestorableItem [] objects = ObjectUtils.firstNonNull(sr.getObjects(), FlrConstants.EMPTY_LIST); 
                String name = ((MsAdItemSearchRequest)operation.getRequest()).getPath();
                // The path of the original request becomes the list name, and the item count is
                // the array length, 0 when no objects were returned.
                FlrSessionListResult returnResult =  new FlrSessionListResult(objects, name, sr.isHasMore(), true, true, false, null, null, objects.length);
                return returnResult;
            }
        }
        catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
    
    /**
     * Method retrieveSuccessfulOperation.
     * @param context VirtualMountSessionContext
     * @param uuid String
     * @return ItemRecoveryOperation
     * @throws RtsItemRecoveryServiceException 
     * @throws InterruptedException 
     */
    private ItemRecoveryOperation retrieveSuccessfulOperation(VirtualMountSessionContext context, String uuid) 
            throws RtsItemRecoveryServiceException, InterruptedException {
        // retrieve operation
        ItemRecoveryOperation operation = context.getOperations().get(uuid);
        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }
        
        // Wait at most 6000 ms, polling every 1000 ms, so up to 6 sleeps.
        long TIME_OUT_WAITING_FOR_SUCCESS = 6000; // 6 seconds
        
        long waited = 0;
        while (!operation.isSucceeded() && waited < TIME_OUT_WAITING_FOR_SUCCESS) {
            // This runs inside the caller's synchronized block on the session lock, and
            // waiting on that lock releases it meanwhile.
            context.getLOCK().wait(1000);
            waited += 1000;
        }
        
        // The result is checked before the succeeded flag, so a timed-out or failed operation that
        // has no result reports "no result".
        if (operation.getResult() == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.no.result"));            
        }
        if (!operation.isSucceeded()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.not.succeeded"));
        }        
        
        return operation;
    }
}
