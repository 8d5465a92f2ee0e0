/*
 * Search request naming a session, a path and a typed data filter, with each setter returning this
 * for chaining. Every value is stored as given, and a null filter or path is accepted without any
 * check.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.ui.api.filter.TypedDataFilter;

public class MsAdItemSearchRequest extends Request {
    private String sessionUuid;
    private String path;
    private TypedDataFilter filter;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public MsAdItemSearchRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public MsAdItemSearchRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public TypedDataFilter getFilter() {
        return filter;
    }

    public MsAdItemSearchRequest setFilter(TypedDataFilter filter) {
        this.filter = filter;
        return this;
    }
}
