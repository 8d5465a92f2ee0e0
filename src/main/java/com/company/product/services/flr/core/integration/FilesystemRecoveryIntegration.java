/*
 * Implements RecoveryIntegration for plain filesystem content with type NONE. Four type codes map
 * to the disk, partition, folder and file model classes, and no database extensions, search
 * attributes or download options apply. sortListResult and getListFilterByApp always throw
 * FeatureNotSupportedException, so callers must check the type before invoking them.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Content support description for filesystem applications.
 */
@Service
public class FilesystemRecoveryIntegration implements RecoveryIntegration {
    @Override
    public List<String> getSupportedAppDbExtensions() {
        // The list is empty, so this type matches no application database file by extension.
        return Collections.emptyList();
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        return CollectionUtils.map(
            1.0F, FlrDisk.class,
            2.0F, FlrPartition.class,
            3.0F, FlrFolder.class,
            4.0F, FlrFile.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        // VirtualMountFolder counts as a container even though no type code in
        // getTypeToClassMapping maps to it.
        return CollectionUtils.arl(FlrDisk.class, FlrPartition.class, FlrFolder.class, VirtualMountFolder.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.NONE;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        // Returns null for every name instead of throwing, so callers must null-check the result.
        return null;
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        // The map is ignored entirely, so even unknown keys are accepted and produce no options.
        return Collections.emptyList();
    }

    @Override
    public void sortListResult(ApplicationItem[] items) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.flr.fs.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        throw new FeatureNotSupportedException();
    }
}
