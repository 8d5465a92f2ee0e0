/*
 * Sets up the default branding image files and ends open branding sessions when a tenant shuts
 * down. On master tenant startup it registers the branding storage folder and copies the files in
 * CommonConstants.INITIAL_BRANDING_FILES there if the first one is absent. resetBrandingSettings
 * also calls initializeDefaultFiles to copy them again.
 */
package com.company.product.services.branding.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BrandingServiceDefaults implements TenantLifecycleAware
{
    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    /**
     * Used on tenant shutdown to close each stored session through the normal close path.
     */
    @Autowired
    private BrandingService brandingService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Key under which BrandingService stores its image sessions in EphemeralDataService.
     */
    public static final String SOURCE_BRANDING = "BRANDING";

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception
    {
        if (request.isStartup() && request.isMasterTenant())
        {
            checkDefaults();
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception
    {
        new RunAsClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                // when tenant is shutdown we need to close all brandings sessions

                List<Object> sessions = ephemeralDataService.getAll(SOURCE_BRANDING);

                // Each close deletes that session's temp images and lowers the session count.
                // removeAll then clears anything still stored under the key.
                for (Object storedObject : sessions)
                {
                    ImageSessionState sessionState = (ImageSessionState) storedObject;

                    brandingService.closeImageProcessingSession(sessionState.getUuid()); // close and drop temp images!
                }

                ephemeralDataService.removeAll(SOURCE_BRANDING);

                return null;
            }
        }.runAsNoException(request.getTid());
    }

    private void checkDefaults()
    {
        try
        {
            storageFolderService.register("branding", false, false);

            File targetFolder = storageFolderService.getFolder("branding");

            File source = new File(CommonConstants.INITIAL_BRANDING_FILES[0]); // the first default file tells whether defaults are deployed

            if (new File(targetFolder, source.getName()).exists()) return; // defaults are already deployed

            initializeDefaultFiles();
        }
        catch (Throwable t)
        {
            alerter.error(t);
        }
    }

    /**
     * Copies each default file into the branding folder under its file name, overwriting any file
     * of that name. A missing source file stops the loop with an IOException.
     */
    public void initializeDefaultFiles() throws IOException, StorageFolderServiceException
    {
        File targetFolder = storageFolderService.getFolder("branding");

        for (String path : CommonConstants.INITIAL_BRANDING_FILES)
        {
            File source = new File(path);

            FileUtils.copyFile(source, new File(targetFolder, source.getName()));
        }
    }

}
