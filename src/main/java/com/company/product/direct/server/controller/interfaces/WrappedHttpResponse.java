package com.company.product.direct.server.controller.interfaces;

import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP response of a remoting call, as handed to the called code through the call metadata.
 */
public interface WrappedHttpResponse extends HttpServletResponse {
}
