/*
 * Builds a text path for a hierarchical inventory object by walking parent links up to the root
 * and prepending each level, so the finished string reads root-first. create renders one chosen
 * attribute per level and can take parents from a custom provider, while createBoth renders a VID
 * path and a UI-name path in a single walk using getParent only. Both run in read-only
 * transactions.
 */
package com.company.product.services.inventory.facade.path;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PathConstructorService {

	/**
	 * Picks the value create writes for each level: the id, the display name, or the VID from
	 * InventoryTypeService.
	 */
	public enum ATTRIBUTE {
		ID,
		NAME,
		VID
	}

	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public String create(final Hierarchical item, final boolean includeSelf, final ATTRIBUTE attribute,
			final CustomHierarchicalProvider customHierarchicalProvider) throws PathConstructionException {

		if (item == null) {
			return "";
		}

		// With includeSelf false the walk starts one level up, so the item itself is left out; a
		// non-null provider replaces getParent for this first step and for every later one.
		Hierarchical parent = includeSelf ? item
				: customHierarchicalProvider == null ?
						item.getParent()
						: customHierarchicalProvider.getParent(item);

		if (parent == null) {
			return "";
		}

		final StringBuilder path = new StringBuilder(40);
		// Names are joined with " > " for display, ids and VIDs with "/"; for example NAME on a
		// chain Root, Folder, VM with includeSelf true gives "Root > Folder > VM".
		String sep = ATTRIBUTE.NAME.equals(attribute) ? " > " : "/";
		do {

			Object value = null;
			switch (attribute) {
				case ID:
					value = ((Identifiable) parent).getId();
					break;
				case NAME:
					value = ((Identifiable) parent).getName();
					break;
				case VID:
					value = InventoryTypeService.toVid((Identifiable) parent);
					break;
				default:
			}
			// Inserting at index 0 puts each higher level in front of the lower ones; a null value
			// is written as the text "null".
			path.insert(0, value);
			boolean isADGroup = (parent instanceof ADGroup);
			// The domain is read before moving up because it is needed only if this level turns
			// out to be the top one.
			String domainName = isADGroup ? ((ADGroup)parent).getAdDomain().getDomainName() : null;
			parent = customHierarchicalProvider == null ? parent.getParent()
					: customHierarchicalProvider.getParent(parent);
			if (parent == null) {
				// top-level AD groups are prefixed with their domain name
				if (isADGroup){
					// The separator goes in first and the domain in front of it, giving "domain >
					// Group" for NAME or "domain/…" for the other attributes.
					path.insert(0, sep);
					path.insert(0, domainName);
				}
				break;
			}
			path.insert(0, sep);
		} while (true);
		return path.toString();
	}


	/** Builds both paths (at once) of an inventory object: the one consisting
	 * of the VIDs and the one consisting of the UI names.
	 * */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public Pair<String, String> createBoth(final Hierarchical item, final boolean includeSelf) throws PathConstructionException {

		// Unlike create, a null item gives null here, while an item with no parent and includeSelf
		// false gives a pair of empty strings.
		if (item == null) {
			return null;
		}

		Hierarchical parent = includeSelf ? item
				: item.getParent();

		if (parent == null) {
			return new ImmutablePair<>("", "");
		}

		final StringBuilder path = new StringBuilder(30);
		final StringBuilder uiPath = new StringBuilder(50);
		do {

			// Both builders take the same level on each pass, so the two paths always have the
			// same number of segments.
			path.insert(0, InventoryTypeService.toVid((Identifiable) parent));
			uiPath.insert(0, ((Identifiable) parent).getName());
			parent = parent.getParent();
			if (parent == null) {
				break;
			}
			path.insert(0, "/");
			uiPath.insert(0, " > ");
		} while (true);
		return new ImmutablePair<>(path.toString(), uiPath.toString());
	}
}
