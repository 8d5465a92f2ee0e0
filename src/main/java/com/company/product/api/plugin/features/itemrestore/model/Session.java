/*
 * The request and result types of open, list and search, and the request type of download, are
 * generic. Each kind of session binds its own call classes while keeping one shared contract.
 * Download returns nothing, and close declares no checked exception.
 */
package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A session on the content of a savepoint: opened once, then listed, searched and downloaded
 * from, and closed at the end.
 */
public interface Session<O extends Request, OR extends Result, L extends Request, LR extends Result, S extends Request, SR extends Result,
        D extends Request> {

    OR open(O request) throws GenericException;

    LR list(L request) throws GenericException;

    SR search(S request) throws GenericException;

    void download(D request) throws GenericException;

    void close();
}
