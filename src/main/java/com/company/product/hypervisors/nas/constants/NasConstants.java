/*
 * Shared NAS constants: single-element type-name sets built from the TYPE enum, database table
 * name strings, and the TYPE enum itself, which supplies its string value, name and a hash-derived
 * id through HasTypeId.
 */
package com.company.product.hypervisors.nas.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class NasConstants {
	/**
	 * Each set holds name() rather than value, though for every TYPE constant the two strings are
	 * identical.
	 */
	public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NAS_DISCOVERY_ITEM.getTypeName());
	public static final Set<String> FILE_SHARES = CollectionUtils.set(TYPE.FILE_SHARE.getTypeName());

	public static final String TABLE_DISCOVERY_ITEM = "nas_DiscoveryItems";
	public static final String TABLE_DISCOVERY_ITEM_STATE = "nas_DiscoveryItemsStateInfo";
	public static final String TABLE_NAS_GROUP = "nas_Groups";
	public static final String TABLE_RNODES_DEPLOYMENT_INFO = "nas_RemoteNodesDeploymentInfo";
	public static final String TABLE_FILE_SHARE = "nas_FileShares";

	public enum TYPE implements HasTypeId {
		NAS_DISCOVERY_ITEM("NAS_DISCOVERY_ITEM"),
		NAS_GROUP("NAS_GROUP"),
		FILE_SHARE("FILE_SHARE"),
		NAS_BACKUP_OBJECT_PHY("NAS_BACKUP_OBJECT_PHY");

		String value;

		TYPE(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		@Override
		public String getValue() {
			return value;
		}

		/**
		 * An overload, not an override of Object.equals: it compares value with a string, so
		 * equals(Object) between constants still uses identity.
		 */
		public boolean equals(String val) {
			return value.equals(val);
		}

		/**
		 * Linear scan over the constants; returns null when nothing matches, including for a null
		 * argument.
		 */
		public static TYPE getByValue(String t) {
			for(TYPE val : values())
				if(val.getValue().equals(t))
					return val;

			return null;
		}

		@Override
		public Long getTypeUuid() {
			// The id is the String hash of value widened to long, so it always lies within the int
			// range.
			return (long) value.hashCode();
		}

		@Override
		public String getTypeName() {
			return name();
		}
	}
}
