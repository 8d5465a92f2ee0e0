/*
 * Wraps the servlet request of a call so that the remoting utilities receive it; every method
 * passes straight to the wrapped request.
 */
package com.company.product.direct;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request of a remoting call or page request, as handed to the remoting utilities.
 */
public class WrappedHttpRequestImpl extends HttpServletRequestWrapper {

    public WrappedHttpRequestImpl(HttpServletRequest request) {
        super(request);
    }
}
