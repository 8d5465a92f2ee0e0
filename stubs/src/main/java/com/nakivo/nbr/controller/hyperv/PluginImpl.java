/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.hyperv;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.hyperv.plugin.HypervPlugin;
import com.nakivo.nbr.controller.PluginStandIn;

public class PluginImpl extends PluginStandIn implements HypervPlugin, SupportsVolatileObjectProcessing {

    @Override
    public JobService getJobService() {
        throw unavailable();
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        throw unavailable();
    }
}
