package com.cyrotia.mtg.model.misc;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A tag of the ads tag tree: the ad campaigns tagged with it and its child tags by key.
 */
public class AdsNodeTagIndex extends TagIndex {

	private Map<String, AdsNodeTagIndex> childTags;
	private Set<Integer> campaignIds;

	/**
	 * Never null: an empty map is created on first access.
	 */
	@Override
	public Map<String, AdsNodeTagIndex> getChildTags() {
		if (childTags == null) {
			childTags = new LinkedHashMap<String, AdsNodeTagIndex>();
		}
		return childTags;
	}

	/**
	 * The campaigns tagged with this tag itself; never null.
	 */
	public Set<Integer> getCampaignIds() {
		if (campaignIds == null) {
			campaignIds = new HashSet<Integer>();
		}
		return campaignIds;
	}

	private Set<Integer> getAllCampaignIds() {
		Set<Integer> all = new HashSet<Integer>(getCampaignIds());
		for (AdsNodeTagIndex child : getChildTags().values()) {
			all.addAll(child.getAllCampaignIds());
		}
		return all;
	}

	/**
	 * Keeps only the given campaigns in this tag and all tags below it; tags left without any
	 * campaign are removed.
	 */
	public void filterByCampaignIds(Set<Integer> ids) {
		getCampaignIds().retainAll(ids);
		for (Iterator<AdsNodeTagIndex> it = getChildTags().values().iterator(); it.hasNext();) {
			AdsNodeTagIndex child = it.next();
			child.filterByCampaignIds(ids);
			if (child.contentEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Shapes the tree for the two-level filter: while this tag has no campaigns of its own and a
	 * single child that has children, that child's children take its place; then every tag on the
	 * second level takes in the campaigns of the tags below it, which are dropped.
	 */
	public void reduceTreeLevels() {
		while (getCampaignIds().isEmpty() && getChildTags().size() == 1) {
			AdsNodeTagIndex only = getChildTags().values().iterator().next();
			if (only.getChildTags().isEmpty()) {
				break;
			}
			getCampaignIds().addAll(only.getCampaignIds());
			childTags = only.getChildTags();
		}
		for (AdsNodeTagIndex child : getChildTags().values()) {
			for (AdsNodeTagIndex grandChild : child.getChildTags().values()) {
				if (!grandChild.getChildTags().isEmpty()) {
					grandChild.getCampaignIds().addAll(grandChild.getAllCampaignIds());
					grandChild.getChildTags().clear();
				}
			}
		}
	}

	@Override
	public boolean contentEmpty() {
		if (!getCampaignIds().isEmpty()) {
			return false;
		}
		for (AdsNodeTagIndex child : getChildTags().values()) {
			if (!child.contentEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void resortChildTags(Collection<String> newOrder) {
		Map<String, AdsNodeTagIndex> old = getChildTags();
		Map<String, AdsNodeTagIndex> sorted = new LinkedHashMap<String, AdsNodeTagIndex>();
		for (String key : newOrder) {
			if (old.containsKey(key)) {
				sorted.put(key, old.get(key));
			}
		}
		for (Map.Entry<String, AdsNodeTagIndex> entry : old.entrySet()) {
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
		AdsNodeTagIndex copy = (AdsNodeTagIndex) super.clone();
		copy.campaignIds = new HashSet<Integer>(getCampaignIds());
		copy.childTags = new LinkedHashMap<String, AdsNodeTagIndex>();
		for (Map.Entry<String, AdsNodeTagIndex> entry : getChildTags().entrySet()) {
			copy.childTags.put(entry.getKey(), (AdsNodeTagIndex) entry.getValue().clone());
		}
		return copy;
	}
}
