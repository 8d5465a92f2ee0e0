package com.company.product.api.plugin.features.nas.model;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;

/**
 * A file level restore session on the files of a NAS share backup.
 */
public interface NasFlrSession extends ItemRestoreSession<FlrOpenRequest, NasOpenResult, ListRequest, FlrListResult, FlrSearchRequest,
        FlrSearchResult, NasDownloadRequest> {
}
