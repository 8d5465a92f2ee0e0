/*
 * Declares the Backblaze inventory type enum, the set of discovery item type names and the key
 * capabilities the product asks for. TYPE gives each constant a string value, derives its
 * HasTypeId uuid from that value and takes its type name from the constant name.
 */
package com.company.product.hypervisors.backblaze.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BackblazeConstants {

    /**
     * Holds the constant name, which getTypeName returns.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeName());

    /**
     * The capabilities an application key must have for the product to list, read, write and
     * delete backup data in its buckets.
     */
    public static final List<String> ACCOUNT_CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
            "listBuckets", "readBuckets", "listFiles", "readFiles", "writeFiles", "deleteFiles"));

    /**
     * For both constants the value equals the constant name, so getValue, toString and getTypeName
     * return the same string. The uuid still follows the value, while the name follows name().
     */
    public enum TYPE implements HasTypeId {
        BACKBLAZE_DISCOVERY_ITEM("BACKBLAZE_DISCOVERY_ITEM"),
        BACKBLAZE_BUCKET("BACKBLAZE_BUCKET");


        /**
         * Set once in the constructor and not changed afterwards.
         */
        private String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * This overloads equals with a String parameter and does not override Object.equals. With
         * an Object argument it is not selected.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Returns null for a null or unknown value.
         */
        public static TYPE getByValue(String t) {
            // A linear scan over values() in declaration order that compares exact, case-sensitive
            // strings.
            for(TYPE val : TYPE.values()) {
                if(val.getValue().equals(t))
                    return val;
            }

            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The uuid is the value's String.hashCode, which is stable across runs and may be
            // negative. Editing a value changes its uuid.
            return Long.valueOf(value.hashCode());
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
