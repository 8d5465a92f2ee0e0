/*
 * Closes every session of a recovery context. Under the context lock it detaches the main session
 * and copies, then clears, the per-path OLR sessions. Outside the lock it releases resource locks,
 * closes each OLR session and then the main session, and finally refreshes the target's
 * repository.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.ArrayList;
import java.util.Collection;

public class CommonSessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session>
        extends CommonSessionService implements SessionCloseService<T, S> {

    @Override
    public void closeSession(T sessionContext) {
        S session;
        Collection<OlrSessionInfo> olrSessions;
        synchronized (sessionContext.getLOCK()) {
            session = sessionContext.getSession();
            // The values are copied before clear(), so the loop below still has them and can close
            // them without holding the lock.
            olrSessions = new ArrayList<>(sessionContext.getOlrSessions().values());
            sessionContext.setSession(null);
            sessionContext.getOlrSessions().clear();
        }
        unlockResources(sessionContext);
        for (OlrSessionInfo sessionInfo : olrSessions) {
            alerter.l7info("services.flr.before.native.olr.close", sessionContext.getUuid(), sessionInfo.getPath());
            // A failure closing one session is only logged, so the rest are still closed and the
            // refresh still runs.
            try {
                sessionInfo.getSession().close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // Null when the context was never opened or was already closed; then only unlocking and
        // the refresh take place.
        if (session != null) {
            alerter.l7info("services.flr.before.native.flr.close", sessionContext.getUuid());
            try {
                session.close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        runRepositoryRefresh(sessionContext.getTargetType(), sessionContext.getTargetId());
    }
}
