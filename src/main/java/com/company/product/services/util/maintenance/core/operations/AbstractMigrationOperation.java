/*
 * Shared constants for migration operations: the bundle format number, the metadata entry name and
 * a single pretty-printing Gson instance built once for every subclass.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

public abstract class AbstractMigrationOperation {

    protected static int EXPORT_BUNDLE_FORMAT_VERSION = 1;
    protected static final String METADATA_FILE = "metadata.txt";

    protected static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

}
