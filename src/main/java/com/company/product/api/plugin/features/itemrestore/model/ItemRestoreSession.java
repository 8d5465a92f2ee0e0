package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A session that restores files or application items.
 */
public interface ItemRestoreSession<O extends Request, OR extends Result, L extends Request, LR extends Result, S extends Request,
        SR extends Result, D extends Request> extends Session<O, OR, L, LR, S, SR, D> {

    /**
     * Recovers the request's items to their original place or to the request's target. The
     * request's progress listener receives the number of items recovered so far; a stop set on the
     * request ends the recovery early.
     */
    void recover(SessionRecoveryRequest request) throws GenericException;
}
