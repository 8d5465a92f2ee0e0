/*
 * Around advice for annotated methods. It requests an exclusive lock keyed by the method's long
 * signature and owned by its short signature. A refused lock ends the call at once. A granted lock
 * is held while the method runs and released afterwards, whatever the outcome.
 */
package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs methods annotated with {@link RunOneAtATime} under an exclusive lock keyed by the method.
 * The lock is not bound to the thread and is tried once, so a second call, even from the same
 * thread, finds it taken.
 */
@Component
@Aspect
public class RunOneAtATimeAspect {

    @Autowired
    private LockService lockService;

    @Around("@annotation(runOneAtATime)")
    public Object runOneAtATime(ProceedingJoinPoint joinPoint, RunOneAtATime runOneAtATime) throws Throwable {
        // The long signature includes parameter types, so overloads of one method get separate
        // locks.
        String key = joinPoint.getSignature().toLongString();
        LockResult lock = lockService.lock(LockRequest.exclusive(key, LockOwner.create(joinPoint.getSignature().toShortString()),
                0, 0, runOneAtATime.reason(), false));
        if (lock.notGranted()) {
            if (runOneAtATime.throwException()) {
                throw new LockServiceException(Lang.get("services.locking.run.one.at.a.time", joinPoint.getSignature().toShortString()));
            }
            return null;
        }
        try {
            return joinPoint.proceed();
        } finally {
            // Released in finally, so a method that throws still frees the lock.
            lockService.unlock(lock);
        }
    }
}
