/*
 * Implements RecoveryIntegration for the MS_SQL application type: one database file extension,
 * four type codes mapped to the folder, table, record and database model classes, and search
 * attribute names resolved against MsSqlConstants. Sorting leaves listed items as they are,
 * download options are not supported, and asking for a list filter throws
 * FeatureNotSupportedException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.mssql.MsSqlConstants;
import com.company.product.api.plugin.features.olr.mssql.model.Database;
import com.company.product.api.plugin.features.olr.mssql.model.Folder;
import com.company.product.api.plugin.features.olr.mssql.model.Record;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Content support description for MS SQL applications.
 */
@Service
public class MsSqlRecoveryIntegration implements RecoveryIntegration {
    @Override
    public List<String> getSupportedAppDbExtensions() {
        return CollectionUtils.arl("mdf");
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Each code maps to a different class, so the class identifies its code uniquely.
        return CollectionUtils.map(
            50.0F, Folder.class,
            51.0F, Table.class,
            52.0F, Record.class,
            53.0F, Database.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        // Only Database is a container, although Folder and Table also appear in the type mapping.
        return CollectionUtils.arl(Database.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.MS_SQL;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        return MsSqlConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    /**
     * Accepts any input, including null, without throwing, and never reorders the array.
     */
    @Override
    public void sortListResult(ApplicationItem[] items) {
        // Items are kept in their original order
        if (items == null || items.length == 0) return;
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        // The options map is ignored, so no key, known or unknown, causes an error.
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.sql.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        // Always throws, so callers must not request a list filter for this application type.
        throw new FeatureNotSupportedException();
    }
}
