/*
 * Request type with no fields beyond those it inherits from Request.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

public class OlrOpenRequest extends Request {
}
