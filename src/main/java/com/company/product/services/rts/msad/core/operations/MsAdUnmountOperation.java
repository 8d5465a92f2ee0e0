package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Class MsAdUnmountOperation.
 * Stops any running script and unmounts the ms ad db
 *
 */
@Component
public class MsAdUnmountOperation extends AbstractMsAdOperation {
    @Autowired
    private MsAdRecoveryService msAdRecoveryService;
    
    /**
     * Method run.
     * @param request CloseRequest
     * @throws RtsItemRecoveryServiceException 
     */
    public void run(CloseRequest request) throws RtsItemRecoveryServiceException {
        try {
            // Retrieve context, stop any running script and unmount the ad
            String uuid = request.getSessionUuid();
            // An unknown session gives a null context, and close then does nothing instead of
            // failing.
            AgentSessionContext context = (AgentSessionContext) getSessionContext(uuid);
            if (null != context) {
                // Stop running script
                stopRunningScript(context);
                // unmount the ad
                unmountAd(context);
            }            
        }
        catch (Throwable t) {
            // Failures from stopping or unmounting are wrapped. A stop failure means the unmount
            // is not attempted.
            throw new RtsItemRecoveryServiceException(t);
        }
    }
    
    /**
     * Method stopRunningScript.
     * @param context AgentSessionContext
     * @throws FileRecoveryServiceException 
     */
    private void stopRunningScript(AgentSessionContext context) throws FileRecoveryServiceException { 
        // The stop signal is sent only while a script is running, and always before the unmount.
        if (context.isRunningScript()) {
            msAdRecoveryService.sendStopSignal(context);
        }
    }
    
    /**
     * Method unmountAd.
     * @param context AgentSessionContext
     * @throws MsAdRecoveryServiceException 
     */
    private void unmountAd(AgentSessionContext context) throws MsAdRecoveryServiceException  {        
        msAdRecoveryService.unmountAD(context);
    }
}
