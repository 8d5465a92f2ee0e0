/*
 * Defines the Wasabi inventory types as an enum whose constants carry a string value and a numeric
 * type id derived from it, plus a one-element set holding the discovery item's type name. The set
 * is built from TYPE during class initialization, so TYPE is loaded first.
 */
package com.company.product.hypervisors.wasabi.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class WasabiConstants {

    /**
     * Holds the constant name, which getTypeName returns.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.WASABI_DISCOVERY_ITEM.getTypeName());

    public enum TYPE implements HasTypeId {
        WASABI_DISCOVERY_ITEM("WASABI_DISCOVERY_ITEM"),
        WASABI_REGION("WASABI_REGION"),
        WASABI_BUCKET("WASABI_BUCKET");


        private String value;

        TYPE(String value) {
            this.value = value;
        }

        /**
         * Returns the value, not name(); for the three constants both are equal, e.g.
         * WASABI_REGION.
         */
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
            for(TYPE val : TYPE.values()) {
                // The match is exact and case-sensitive, so "wasabi_region" yields null.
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
            // Uses name() while getTypeUuid hashes value; the two agree only while each constant's
            // value equals its name.
            return name();
        }
    }
}
