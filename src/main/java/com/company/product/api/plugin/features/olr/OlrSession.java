/*
 * Binds the generic session types to the Olr call classes, while list keeps the shared
 * ListRequest. It adds one call beyond the common contract. recover and the open, list, search,
 * download and close sequence come from the parent interfaces.
 */
package com.company.product.api.plugin.features.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An application item session on a database file of a file level session: Exchange, Active
 * Directory or SQL Server items, or Microsoft 365 items.
 */
public interface OlrSession extends ItemRestoreSession<OlrOpenRequest, OlrOpenResult, ListRequest, OlrListResult, OlrSearchRequest, OlrSearchResult,
        OlrDownloadRequest> {

    /**
     * Returns the properties of one item named by its path, rather than a list. Like the other
     * calls, it reports failure by throwing GenericException.
     */
    OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException;
}
