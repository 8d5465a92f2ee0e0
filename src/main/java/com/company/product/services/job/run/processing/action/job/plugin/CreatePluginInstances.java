/*
 * Sets up plugin access for a job run by putting two holders into the JobRunContext. The first is
 * a HypervisorPluginHolder that creates hypervisor plugins on first request. The second is a
 * TransporterPluginServiceHolder wrapping the transporter service of a universal plugin that is
 * created right away. Later actions look these holders up from the context.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("CreatePluginJobServiceInstance")
public class CreatePluginInstances extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "CreatePluginJobServiceInstance";

    @Autowired private PluginService pluginService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            // One log service is shared by the universal plugin and by every hypervisor plugin the
            // holder creates later.
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);

            // create state variable
            HypervisorPluginHolder jobServiceHolder = new HypervisorPluginHolder(hvType ->
            {
                // Runs only when the holder is first asked for a hypervisor type it has not
                // cached, not during this method, so creation errors surface to that caller.
                PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
                return pluginService.createPluginInstance(type, pluginLogService);
            });
            context.addActionState(jobServiceHolder);

            // create transporter service
            UniversalPlugin universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            // The universal plugin is created eagerly, so a failure here fails the action; the
            // cast assumes the UNIVERSAL type yields a UniversalPlugin.
            TransporterPluginServiceHolder transporterServiceHolder = new TransporterPluginServiceHolder(universalPlugin.getTransporterService());
            context.addActionState(transporterServiceHolder);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

}
