/*
 * Wraps the servlet response of a call as a WrappedHttpResponse and adds nothing, so every method
 * delegates to the wrapped servlet response.
 */
package com.company.product.direct;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WrappedHttpResponseImpl extends HttpServletResponseWrapper implements WrappedHttpResponse {

    public WrappedHttpResponseImpl(HttpServletResponse response) {
        super(response);
    }
}
