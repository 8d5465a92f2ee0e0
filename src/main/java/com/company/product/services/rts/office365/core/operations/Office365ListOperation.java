/*
 * Lists Office 365 items in a restore session by reusing the items that the open step already
 * returned. listItems wraps the session in an ACTIVE OlrSessionInfo and delegates to the inherited
 * listApplicationDatabase. listRootApplicationDatabase reads the stored open result under the
 * session lock and completes the list operation directly. File-system listing and database opening
 * are no-ops here, so an open result must already exist before the root is listed.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class Office365ListOperation
        extends
            AbstractListOperation<Office365SessionContext, OlrSession, OlrListResult> {

    /**
     * Supplied as the path argument of every OlrSessionInfo that listItems builds.
     */
    private static final String FAKE_OFFICE365_PATH = "";
    /**
     * Message text used by listItems when the session state is not ACTIVE.
     */
    private static final String EXCEPTION_SESSION_INACTIVE = "Session is inactive";

    @Override
    protected RestorableItem[] getRestorableItems(final OlrListResult result) {
        return result.getItems();
    }

    @Override
    protected void listItems(final String path, final Office365SessionContext sessionContext,
            final ItemRecoveryOperation operation, final Integer start, final Integer limit,
            final FlrConstants.LIST_FILTER listFilter)
            throws ItemRecoveryServiceException, GenericException {
        // Only an ACTIVE session is listed; any other state fails with
        // FeatureNotSupportedException instead of returning an empty list.
        if (sessionContext.getState().equals(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE)) {
            // A fresh OlrSessionInfo is built on each call, marked ACTIVE and carrying the
            // context's application type and OLR session. The listing itself runs in the inherited
            // listApplicationDatabase with the same start, limit and filter.
            listApplicationDatabase(path, new OlrSessionInfo(
                            sessionContext.getApplicationType(),
                            FAKE_OFFICE365_PATH, sessionContext.getSession())
                            .setState(OlrSessionInfo.STATE.ACTIVE), sessionContext,
                    operation, start, limit, listFilter);
        } else {
            // The message is prefixed with the class name, giving for example
            // "com.company.product.services.rts.office365.core.operations.Office365ListOperation:
            // Session is inactive".
            throw new FeatureNotSupportedException(String.format("%s: %s", this.getClass().getName(),
                    EXCEPTION_SESSION_INACTIVE));
        }
    }

    /**
     * Empty override, so a root file-system listing request does nothing in this class.
     */
    @Override
    protected void listRootFilesystem(final String path,
            final Office365SessionContext sessionContext,
            final ItemRecoveryOperation operation) {
        // do nothing
    }

    @Override
    protected void listRootApplicationDatabase(final String path,
            final Office365SessionContext sessionContext,
            final ItemRecoveryOperation operation) {
        // Holding the context lock keeps the lookup of the open result and the completion of this
        // operation from interleaving with other code that locks the same context.
        synchronized (sessionContext.getLOCK()) {
            // open must be called before list
            final OlrOpenResult result = (OlrOpenResult) findOpenOperationResult(sessionContext,
                    OlrOpenRequest.class);
            // A missing open result is reported as FeatureNotSupportedException with no message,
            // not as an empty list.
            if (Objects.isNull(result)) {
                throw new FeatureNotSupportedException();
            }
            RestorableItem[] items = result.getItems();
            // Null items become an empty array, so items.length below cannot throw, and an empty
            // listing completes as OK with a count of zero.
            if (Objects.isNull(items)) {
                items = new RestorableItem[0];
            }

            // The whole item set goes into one result and no paging is applied. For example, five
            // items from the open result produce a result with a count of five and LIST_RESULT.OK.
            final FlrSessionListResult listResult = new FlrSessionListResult(items,
                    path, sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null,
                    null, items.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    /**
     * Empty override, so the list operation never issues an open itself.
     * listRootApplicationDatabase relies on a result recorded earlier for a separate
     * OlrOpenRequest.
     */
    @Override
    protected void openApplicationDatabase(String path,
            Office365SessionContext sessionContext,
            ItemRecoveryOperation operation) {
        // do nothing
    }
}
