/*
 * Constants for the Azure integration: table names, a storage type label, and a TYPE enum. The
 * enum maps type values to type names, numeric ids and model classes.
 */
package com.company.product.hypervisors.azure.constants;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class AzureConstants {

    public static final String TABLE_DISCOVERY_ITEM = "azure_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "azure_DiscoveryItemsStateInfo";

    public static final String TABLE_AZURE_BLOB_CONTAINER = "azure_BlobContainer";
    /**
     * Holds the enum constant name of the discovery item type, because getTypeName returns name().
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AZURE_DISCOVERY_ITEM.getTypeName());

    public static final String STORAGE_TYPE = "Microsoft Azure Blob Storage";

    public enum TYPE implements HasTypeId {
        AZURE_DISCOVERY_ITEM("AZURE_DISCOVERY_ITEM"),
        AZURE_BLOB_CONTAINER("AZURE_BLOB_CONTAINER");
        private String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Linear search over all constants by value. It returns null, not an exception, when
         * nothing matches.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : values()) {
                if (val.getValue().equals(t))
                    return val;
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The id is the value's String hashCode widened to long. It is therefore the same for
            // the same value on every run, and it may be negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        /**
         * Only AzureBlobContainer instances are recognised. Any other object, including null,
         * throws FeatureNotSupportedException.
         */
        public static TYPE getByClass(Object o) {
            if (o instanceof AzureBlobContainer) {
                return AZURE_BLOB_CONTAINER;
            } else {
                throw new FeatureNotSupportedException();
            }
        }

        public static Class getClassByType(TYPE t) {
            switch (t) {
                case AZURE_BLOB_CONTAINER:
                    return AzureBlobContainer.class;
                case AZURE_DISCOVERY_ITEM:
                    // The discovery item type has no model class here, so callers get null for it.
                    return null;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }
}
