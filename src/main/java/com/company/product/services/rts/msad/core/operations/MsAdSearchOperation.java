package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchResult;
import com.company.product.services.rts.msad.core.model.MsAdItemInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Start the search operation on ms ad object. 
 * 
 * The search runs asynchronously in the task queue; we return immediately
 * with the operation id and check on the result later.
 *
 */
@Component
public class MsAdSearchOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    /**
     * Method run.
     * 
     * @param request MsAdItemSearchRequest
     * @return String
     * @throws RtsItemRecoveryServiceException 
     */
    public String run(MsAdItemSearchRequest request) throws RtsItemRecoveryServiceException {
        // Any failure here is wrapped in RtsItemRecoveryServiceException, including a session id
        // with no context, which fails with a NullPointerException at getLOCK().
        try {

            // Retrieve Context
            VirtualMountSessionContext context = 
                    (VirtualMountSessionContext)ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
            
            
            // Start search operation
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            
            
            // lock the entire operation
            synchronized (context.getLOCK()) {

                alerter.l7info("services.rts.msad.before.search", new Object[]{context.getUuid(),
                        request.getPath(),
                        request.getFilter().toString()});
                // Add this on the context level. Update on the session level.
                operation.setRequest(request);
                // The operation is registered under the session lock before the task is queued. A
                // result lookup with the returned id therefore always finds it, even if the task
                // has not started yet.
                context.getOperations().put(operation.getId(), operation);
                // Start recovery operation.
                startSearch(context, operation);
            }            
            // The search has not necessarily run or finished here. The caller polls for the
            // outcome with this id.
            return operation.getId();
        }
        catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
    
    /**
     * Method startSearch.
     * Start search operation on ms ad
     * @param context VirtualMountSessionContext
     * @param operation ItemRecoveryOperation
     */
    private void startSearch(final VirtualMountSessionContext context, final ItemRecoveryOperation operation) {
        
        // run in tasker queue
        taskExecutorService.queue(Lang.get("services.rts.msad.search.task"), BasicAccountInfo.create(), tasker -> {            
            try {

                synchronized (context.getLOCK()) {                    
                    // Same lock as the result reader, so state changes are never seen
                    // half-applied.
                    operation.setStarted();                    
                }

                // Start the search
                ScriptResponse response = msAdRecoveryService.search(
                        context.getAgentSessionContext(),
                        (MsAdItemSearchRequest)operation.getRequest());

                // Get result of search operation 
                ApplicationItem [] list = getItemList(response);
                
                MsAdItemSearchResult result = new MsAdItemSearchResult(false, (RestorableItem[]) list);

                // Do the rest in sync block
                synchronized (context.getLOCK()) {
                    // Result, succeeded flag and found count are set in one locked step. A reader
                    // never sees the operation succeeded without its result.
                    operation.setResult(result).setSucceeded().setFound(list.length);
                }
                
                // Log the completed search
                alerter.l7info("services.rts.msad.search.done", new Object[]{  context.getUuid(),
                        list.length });
                
            }
            catch(Throwable t) {
                // The failure is recorded on the operation and not rethrown. The failed state and
                // reason are all the polling caller gets.
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));  
                }
                alerter.l7warn("services.rts.msad.exception", new Object[]{context.getUuid(), operation.getReason()});
                alerter.error(t);
            }
        });
    }
    
    /**
     * Method getItemList.
     * Get the list of item from the result got from ms ad recovery service
     * @param response ScriptResponse
     * @return ApplicationItem[]
     */
    private ApplicationItem [] getItemList(ScriptResponse response) {
        ApplicationItem [] items;

        ScriptResponseData<MsAdItemInfo> data = response.getResult(MsAdItemInfo.class);
        // A script response that is not a success gives an empty list rather than an error, so the
        // operation still ends succeeded with a found count of 0.
        if (data.isSuccess()) {
            // The array's runtime type is MsAdItem[], so each toItem() result must be an MsAdItem
            // or the store throws ArrayStoreException.
            items = new MsAdItem[data.getData().size()];
            int c = 0;
            for (MsAdItemInfo item : data.getData())
                items[c++] = item.toItem();
            
        }
        else {
            items = new ApplicationItem[0];
        }
        return items;
    }    
    
}
