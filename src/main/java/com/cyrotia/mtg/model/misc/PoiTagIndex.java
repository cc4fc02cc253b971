package com.cyrotia.mtg.model.misc;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A tag of the poi tag tree: the pois tagged with it (poiIds), its child tags by key, and, for a
 * price category tag, its pois by price level 1 to 5 (priceCategoryIndex).
 */
public class PoiTagIndex extends TagIndex {

	private Map<String, PoiTagIndex> childTags;
	private Set<String> poiIds;
	private boolean priceCategory;
	private Map<Integer, Set<String>> priceCategoryIndex;

	public PoiTagIndex() {
	}

	public PoiTagIndex(String dictionaryNodeId) {
		super(dictionaryNodeId);
	}

	/**
	 * Never null: an empty map is created on first access.
	 */
	@Override
	public Map<String, PoiTagIndex> getChildTags() {
		if (childTags == null) {
			childTags = new LinkedHashMap<String, PoiTagIndex>();
		}
		return childTags;
	}

	/**
	 * The pois tagged with this tag itself; never null.
	 */
	public Set<String> getPoiIds() {
		if (poiIds == null) {
			poiIds = new HashSet<String>();
		}
		return poiIds;
	}

	/**
	 * The pois of this tag and of all tags below it.
	 */
	public Set<String> getAllPoiIds() {
		Set<String> all = new HashSet<String>(getPoiIds());
		for (PoiTagIndex child : getChildTags().values()) {
			all.addAll(child.getAllPoiIds());
		}
		return all;
	}

	public boolean isPriceCategory() {
		return priceCategory;
	}

	public Map<Integer, Set<String>> getPriceCategoryIndex() {
		return priceCategoryIndex;
	}

	/**
	 * The direct child tag with this key, or null.
	 */
	public PoiTagIndex getChildTag(String key) {
		return getChildTags().get(key);
	}

	/**
	 * The tag with this key anywhere below this one (depth first, children before grandchildren
	 * of the same branch), or null.
	 */
	public PoiTagIndex getChildTagRecursive(String key) {
		if (key == null) {
			return null;
		}
		PoiTagIndex direct = getChildTags().get(key);
		if (direct != null) {
			return direct;
		}
		for (PoiTagIndex child : getChildTags().values()) {
			PoiTagIndex found = child.getChildTagRecursive(key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Keeps only the given pois in this tag and all tags below it; tags left without any poi are
	 * removed, and so are price levels left empty.
	 */
	public void filterByPoiIds(Set<String> ids) {
		getPoiIds().retainAll(ids);
		if (priceCategoryIndex != null) {
			for (Iterator<Map.Entry<Integer, Set<String>>> it = priceCategoryIndex.entrySet().iterator(); it.hasNext();) {
				Set<String> level = it.next().getValue();
				if (level == null) {
					it.remove();
					continue;
				}
				level.retainAll(ids);
				if (level.isEmpty()) {
					it.remove();
				}
			}
		}
		for (Iterator<PoiTagIndex> it = getChildTags().values().iterator(); it.hasNext();) {
			PoiTagIndex child = it.next();
			child.filterByPoiIds(ids);
			if (child.contentEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Shapes the tree for the two-level filter: while this tag has no pois of its own and a
	 * single child that has children, that child's children take its place; then every tag on the
	 * second level takes in the pois of the tags below it, which are dropped.
	 */
	public void reduceTreeLevels() {
		while (getPoiIds().isEmpty() && getChildTags().size() == 1) {
			PoiTagIndex only = getChildTags().values().iterator().next();
			if (only.getChildTags().isEmpty()) {
				break;
			}
			getPoiIds().addAll(only.getPoiIds());
			childTags = only.getChildTags();
		}
		for (PoiTagIndex child : getChildTags().values()) {
			for (PoiTagIndex grandChild : child.getChildTags().values()) {
				if (!grandChild.getChildTags().isEmpty()) {
					grandChild.getPoiIds().addAll(grandChild.getAllPoiIds());
					grandChild.getChildTags().clear();
				}
			}
		}
	}

	@Override
	public boolean contentEmpty() {
		if (!getPoiIds().isEmpty()) {
			return false;
		}
		for (PoiTagIndex child : getChildTags().values()) {
			if (!child.contentEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void resortChildTags(Collection<String> newOrder) {
		Map<String, PoiTagIndex> old = getChildTags();
		Map<String, PoiTagIndex> sorted = new LinkedHashMap<String, PoiTagIndex>();
		for (String key : newOrder) {
			if (old.containsKey(key)) {
				sorted.put(key, old.get(key));
			}
		}
		for (Map.Entry<String, PoiTagIndex> entry : old.entrySet()) {
			if (!sorted.containsKey(entry.getKey())) {
				sorted.put(entry.getKey(), entry.getValue());
			}
		}
		childTags = sorted;
	}

	/**
	 * A deep copy: filtering or reducing the copy leaves this tree as it is.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		PoiTagIndex copy = (PoiTagIndex) super.clone();
		copy.poiIds = new HashSet<String>(getPoiIds());
		copy.childTags = new LinkedHashMap<String, PoiTagIndex>();
		for (Map.Entry<String, PoiTagIndex> entry : getChildTags().entrySet()) {
			copy.childTags.put(entry.getKey(), (PoiTagIndex) entry.getValue().clone());
		}
		if (priceCategoryIndex != null) {
			copy.priceCategoryIndex = new HashMap<Integer, Set<String>>();
			for (Map.Entry<Integer, Set<String>> entry : priceCategoryIndex.entrySet()) {
				copy.priceCategoryIndex.put(entry.getKey(),
						entry.getValue() == null ? null : new HashSet<String>(entry.getValue()));
			}
		}
		return copy;
	}
}
