/*
 * Gathers, from every RecoveryIntegration located at startup of the master tenant, three things:
 * the item classes treated as containers, the file extensions treated as application database
 * containers, and a numeric type-to-class table. Later calls answer from these sets and maps.
 * Search attribute conversion, list sorting and option conversion are passed to the integration
 * held for the given application type. All of this state is filled only inside tenantEnable, so
 * earlier lookups see empty collections. The delegating methods also need integrationHolder, which
 * tenantEnable assigns.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemRecoveryResolverService implements TenantLifecycleAware {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Stays null until tenantEnable runs for master-tenant startup; convertSearchAttribute,
     * sortListResult and convertOptions dereference it directly.
     */
    private IntegrationHolder<RecoveryIntegration> integrationHolder;

    /**get changed on startup*/
    private final Map<Float, Class> typeToClassName = new HashMap<>(10);
    private final Set<Class> containers = new HashSet<>(10);
    private final Set<String> appDbContainers = new HashSet<>(5);

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only a startup event of the master tenant fills the shared state; every other enable
        // event leaves it as it was.
        if(request.isStartup() && request.isMasterTenant()) {
            integrationHolder = integrationLocatorService.getIntegrations(RecoveryIntegration.class);
            for (RecoveryIntegration integration : integrationHolder.getIntegrations()) {
                appDbContainers.addAll(integration.getSupportedAppDbExtensions());
                containers.addAll(integration.getContainerClasses());
                // putAll overwrites, so if two integrations map the same type value, the one
                // iterated later wins.
                typeToClassName.putAll(integration.getTypeToClassMapping());
            }
        }
    }

    public Class convertTypeToClass(Float type){
        return typeToClassName.get(type);
    }

    /**
     * True if the item's exact runtime class is registered, since Class equality does not match
     * subclasses. Otherwise, only when appDbSupport is set and the item is exactly an FlrFile or
     * VirtualMountFile, the lower-cased extension of its name is checked; e.g. "Mail.EDB" gives
     * "edb". Because && binds tighter than ||, appDbSupport gates both file checks.
     */
    public boolean isContainer(boolean appDbSupport, RestorableItem item){
        return containers.contains(item.getClass())
                || appDbSupport && (FlrFile.class.equals(item.getClass()) && appDbContainers.contains(FilenameUtils.getExtension(((FlrFile)item).getName()).toLowerCase())
                || VirtualMountFile.class.equals(item.getClass()) && appDbContainers.contains(FilenameUtils.getExtension(((VirtualMountFile)item).getName()).toLowerCase()));
    }

    public OlrSearchAttribute convertSearchAttribute(FlrConstants.APP_TYPE appType, String name){
        return this.integrationHolder.get(appType).getSearchAttribute(name);
    }

    public void sortListResult(FlrConstants.APP_TYPE appType, ApplicationItem[] items){
        this.integrationHolder.get(appType).sortListResult(items);
    }

    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE appType, Map<String, String> options) {
        return integrationHolder.get(appType).convertSupportedOptions(options);
    }
}
