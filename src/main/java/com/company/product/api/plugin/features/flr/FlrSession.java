/*
 * Specializes ItemRestoreSession with the file level open, list, search and download request and
 * result types. On top of that, it can copy chosen paths into a PluginFolder on a share. It can
 * also start an OlrSession on a database file path from this session, such as one listed in
 * FlrOpenResult.databases.
 */
package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A file level restore session on the disks of a savepoint.
 */
public interface FlrSession extends ItemRestoreSession<FlrOpenRequest, FlrOpenResult, ListRequest, FlrListResult, FlrSearchRequest, FlrSearchResult,
        FlrDownloadRequest> {

    /**
     * Opens an application item session on a database file found in this session.
     */
    OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException;

    /**
     * Takes the paths, the target folder and the resulting file name from the request; failures
     * surface as GenericException.
     */
    void exportToShare(FlrExportRequest request) throws GenericException;
}
