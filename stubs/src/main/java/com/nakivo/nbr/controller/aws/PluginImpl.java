/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.aws;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.api.plugin.plugins.aws.AwsPlugin;
import com.nakivo.nbr.controller.PluginStandIn;

public class PluginImpl extends PluginStandIn implements AwsPlugin {

    @Override
    public JobService getJobService() {
        throw unavailable();
    }

    @Override
    public AwsManagementService getAwsManagementService() {
        throw unavailable();
    }
}
