/*
 * Finds an IP address of a virtual machine that answers a ping. run loads the machine by id, then
 * reads its address list inside a resolver read closure. It pings each address in list order with
 * a 5000 ms timeout and returns the first one that answers. If the list is null or empty, or no
 * address answers, it logs an error and throws a RtsItemRecoveryServiceException asking for the
 * address to be entered manually; start and finish are reported through the FLR alerter.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DetectSourceVmIpAddressOperation
{
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;
        
	/**
	 * Timeout passed to NetUtils.ping for each candidate address.
	 */
	private static final Integer DEFAULT_PING_TIMEOUT=5000;
    
    public String run(final String vid) throws RtsItemRecoveryServiceException  {
        String result=null;
        alerter.l7info("services.rts.recovery.server.ip.starting");
        try {
            final VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.getExisting(gr, vid);
            @SuppressWarnings("unchecked")
            List<String> ipAddresses=(List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
				@Override
                public <T> T execute() throws Exception {
                    VirtualMachine vm = gr.reattach(virtualMachine);
                    gr.initialize(vm.getIpAddresses());
                    return (T) vm.getIpAddresses();
                }
            });
            if (ipAddresses!=null && !ipAddresses.isEmpty()) {
                // Stops at the first reachable address. For example, with [a, b, c] where only b
                // answers, a is reported through l7info, b is returned and c is never pinged.
                for (String ip : ipAddresses) {
                    if (NetUtils.ping(ip, DEFAULT_PING_TIMEOUT)) {
                        result=ip;
                        break;
                    } else {
                        alerter.l7info("services.rts.recovery.server.ip.error", ip);
                    }
                    
                }
                if (null==result) {
                    alerter.error(Lang.get("services.rts.recovery.server.ip.manually.reason.cannotping", Lang.get("services.rts.recovery.server.ip.manually"), String.join(", ", ipAddresses)));
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.ip.manually"));   
                }
            } else {
                alerter.error(Lang.get("services.rts.recovery.server.ip.manually.reason.isempty", Lang.get("services.rts.recovery.server.ip.manually")));
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.ip.manually"));
            }
            
            alerter.l7info("services.rts.recovery.server.ip.finishing");
            return result;
        } catch (Throwable t) {
            // The RtsItemRecoveryServiceException thrown by the branches above is also caught here
            // and wrapped in a new one.
            throw new RtsItemRecoveryServiceException(t);
        }
    }

}
