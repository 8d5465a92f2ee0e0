/*
 * Exposes the time-counter management API to remote callers, master tenant included, and hands
 * acceptTimeChange straight to TimeCounterService.
 */
package com.company.product.services.timecounter.core.facade;

import com.company.product.api.services.timecounter.TimeCounterManagement;
import com.company.product.api.services.timecounter.TimeCounterManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.timecounter.core.TimeCounterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(TimeCounterManagement.class)
public class TimeCounterFacade implements TimeCounterManagement {

    @Autowired
    private TimeCounterService timeCounterService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void acceptTimeChange() throws TimeCounterManagementException {

        try {
            timeCounterService.acceptTimeChange();
        }
        catch (Throwable t) {
            // Any Throwable, errors included, is wrapped, so a remote caller sees a
            // TimeCounterManagementException with the original failure as its cause.
            throw new TimeCounterManagementException(t);
        }

    }


}
