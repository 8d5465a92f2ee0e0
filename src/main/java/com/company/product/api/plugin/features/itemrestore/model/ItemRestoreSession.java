package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;

/**
 * A session that restores files or application items.
 */
public interface ItemRestoreSession<O extends Request, OR extends Result, L extends Request, LR extends Result, S extends Request,
        SR extends Result, D extends Request> extends Session<O, OR, L, LR, S, SR, D> {
}
