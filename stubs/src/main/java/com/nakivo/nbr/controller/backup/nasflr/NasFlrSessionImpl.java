/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.backup.nasflr;

import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.misc.GenericException;
import com.nakivo.nbr.controller.PluginStandIn;

/**
 * The library's file share recovery session.
 */
public class NasFlrSessionImpl {

    public Result search(FlrSearchRequest request) throws GenericException {
        throw PluginStandIn.unavailable();
    }
}
