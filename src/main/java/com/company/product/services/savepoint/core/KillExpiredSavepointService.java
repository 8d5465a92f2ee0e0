/*
 * Runs the expired-savepoint removal operation for one tenant, unless the time counter service
 * reports a system time change, in which case it only logs an info alert. It keeps one operation
 * bean per tenant id in a TenantLocal and creates it lazily from the bean factory on first use.
 * Later calls for the same tid reuse that instance. Any exception is reported through the alerter
 * instead of being thrown to the caller.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.operations.KillExpiredSavepointsOperation;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.SpringThreadSafeBeanFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class KillExpiredSavepointService {

    private static final Object LOCK = new Object();

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private SpringThreadSafeBeanFactory beanFactory;

    private final TenantLocal<KillExpiredSavepointsOperation> operations = new TenantLocal<>();

    public void killExpiredSavepoints(final String tid) {
        try {
            // The time check runs as the system account under id "0", not under the tid passed in.
            boolean systemTimeChanged = (Boolean) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) (timeCounterService.systemTimeChanged());
                }
            }.runAsSystemNoException("0");
            if (!systemTimeChanged) {
                // The class-wide lock makes the check-then-set atomic, so concurrent first calls
                // for a tid share one operation bean. run() is outside the lock, so runs are not
                // serialized by it.
                synchronized (LOCK) {
                    if (operations.get(tid) == null) {
                        operations.set(tid, beanFactory.getBean("killExpiredSavepointsOperation"));
                    }
                }
                operations.get(tid).run();
            } else {
                alerter.l7info("services.savepoint.removal.expired.can.not.start");
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

}
