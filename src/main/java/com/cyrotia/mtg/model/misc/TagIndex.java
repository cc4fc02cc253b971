/*
 * Models an ordered tree of tag nodes whose child map and reordering are supplied by subclasses
 * through getChildTags and resortChildTags. assignThroughIndex numbers the tree depth-first, and
 * sortChildByIndex later uses those stored numbers to restore the order of children at every
 * level. equals compares only a node's own index, dictionary node id and path. The nested types
 * pair a node with its key and record level counters around such a pair.
 */
package com.cyrotia.mtg.model.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class TagIndex implements Cloneable {
	private String dictionaryNodeId;
	private int index;
	private String path;

	public TagIndex() {
	}

	public TagIndex(String dictionaryNodeId) {
		super();
		this.dictionaryNodeId = dictionaryNodeId;
	}

	/**
	 * Numbers nodes in pre-order and returns the next free number. For a root with two leaf
	 * children and firstIndex 0, the root gets 0, the children get 1 and 2 in map iteration order,
	 * and 3 is returned.
	 */
	public int assignThroughIndex(int firstIndex) {
		setIndex(firstIndex++);
		if (getChildTags().isEmpty()) {
			return firstIndex;
		}
		for (TagIndex ti: getChildTags().values()) {
			firstIndex = ti.assignThroughIndex(firstIndex);
		}
		return firstIndex;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone already copies these three fields, so the setter calls below reassign the
		// same values.
		TagIndex ti = (TagIndex)super.clone();
		ti.setDictionaryNodeId(this.dictionaryNodeId);
		ti.setIndex(this.index);
		ti.setPath(this.path);

		return ti;
	}

	public abstract boolean contentEmpty();

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TagIndex)) {
			return false;
		}
		TagIndex that = (TagIndex) other;
		if (this.getIndex() != that.getIndex()) {
			return false;
		}
		// A null id matches a null or empty one, so null and "" count as equal here, while two
		// non-null ids must be equal strings. Children are never compared.
		if (getDictionaryNodeId() == null && that.getDictionaryNodeId() != null && !"".equals(that.getDictionaryNodeId()) ||
				that.getDictionaryNodeId() == null && getDictionaryNodeId() != null && !"".equals(getDictionaryNodeId()) ||
				getDictionaryNodeId() != null && that.getDictionaryNodeId() != null && !getDictionaryNodeId().equals(that.getDictionaryNodeId())) {
			return false;
		}
		if (getPath() == null && that.getPath() != null && !"".equals(that.getPath()) ||
				that.getPath() == null && getPath() != null && !"".equals(getPath()) ||
				getPath() != null && that.getPath() != null && !getPath().equals(that.getPath())) {
			return false;
		}
		return true;
	}

	public abstract Map<String, ? extends TagIndex> getChildTags();

	public String getDictionaryNodeId() {
		return dictionaryNodeId;
	}

	public int getIndex() {
		return index;
	}

	public String getPath() {
		return path;
	}

	public abstract void resortChildTags(Collection<String> newOrder);

	public void setDictionaryNodeId(String dictionaryNodeId) {
		this.dictionaryNodeId = dictionaryNodeId;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void sortChildByIndex() {
		if (getChildTags().isEmpty()) {
			return;
		}
		// Maps each stored index to its child key in ascending order. If two children share an
		// index, only the key iterated later survives, so the order passed on can be shorter than
		// the child map.
		TreeMap<Integer, String> tm = new TreeMap<>();
		for (Map.Entry<String, ? extends TagIndex> entry: getChildTags().entrySet()) {
			tm.put(entry.getValue().getIndex(), entry.getKey());
		}
		List<String> childTagsKeyList = new ArrayList<>(getChildTags().keySet());
		List<String> tmValList = new ArrayList<>(tm.values());
		// Resorts only when the orders differ. Children a (index 2) and b (index 1) give keys [a,
		// b] against [b, a], so resortChildTags receives [b, a].
		if (!childTagsKeyList.equals(tmValList)) {
			resortChildTags(tm.values());
		}
		for (TagIndex ti: getChildTags().values()) {
			ti.sortChildByIndex();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("dictionaryNodeId: ").append(dictionaryNodeId).append(", index: ").append(index);
		if (!getChildTags().isEmpty()) {
			sb.append(", childTags: ");
			for (Map.Entry<String, ? extends TagIndex> entry: getChildTags().entrySet()) {
				sb.append("\n").append(entry.getKey()).append(": ").append(entry.getValue());
			}
		}
		return sb.toString();
	}

	public static class PoiTagIndexKeyPair {
		public TagIndex poiTagIndex;
		public String key;

		public PoiTagIndexKeyPair() {
		}

		public PoiTagIndexKeyPair(String key, TagIndex tagIndex) {
			super();
			this.poiTagIndex = tagIndex;
			this.key = key;
		}
	}

	public static class PoiTagIndexPlacement {
		public PoiTagIndexKeyPair poiTagIndexKeyPair;
		/**
		 * Both counters stay 0 until callers set the public fields.
		 */
		public int childrenLevelAmount;
		public int currentLevel;

		public PoiTagIndexPlacement(PoiTagIndexKeyPair poiTagIndexKeyPair) {
			super();
			this.poiTagIndexKeyPair = poiTagIndexKeyPair;
		}

		@Override
		public String toString() {
			return "key: " + poiTagIndexKeyPair.key + ", id: " + poiTagIndexKeyPair.poiTagIndex.dictionaryNodeId +
					", childrenLevelAmount: " + childrenLevelAmount + ", currentLevel: " + currentLevel;
		}
	}
}
