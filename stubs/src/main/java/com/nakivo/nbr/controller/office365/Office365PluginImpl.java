/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.office365;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.plugins.office365.plugin.Office365Plugin;
import com.nakivo.nbr.controller.PluginStandIn;

public class Office365PluginImpl extends PluginStandIn implements Office365Plugin, SupportsJobExecution {

    @Override
    public JobService getJobService() {
        throw unavailable();
    }
}
