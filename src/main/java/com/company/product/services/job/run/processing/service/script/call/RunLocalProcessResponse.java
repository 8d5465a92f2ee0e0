/*
 * Response type for a local process run; it adds nothing to Response.
 */
package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.core.request.Response;

public class RunLocalProcessResponse extends Response {

}
