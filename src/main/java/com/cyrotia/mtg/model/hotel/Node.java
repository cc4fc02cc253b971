/*
 * Carries one content node's data: identity, tree links by id, what the node opens, media,
 * list-view style, location, child conditions, questionnaire data and attached lists. Every
 * accessor returns the field as stored, so lists, arrays, maps and the date can be null and are
 * shared with the caller, not copied. Only getParams makes an empty value on demand. Fields
 * without a setter cannot be changed through this class.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the hotel and city content tree. The tree is kept by ids: a node names its parent
 * (parentId) and its children (childNodeIds). What a node opens is told by its type (a
 * NODE_TYPE name), its link or its activity class name with params. Children may carry
 * conditions: visibleConditions and unlockConditions are comma separated lists, read when the
 * parent has child conditions (hasChildConditions).
 */
public class Node implements IHotelNode {

	private String id;
	private String key;
	private String slug;
	private String name;
	private String description;
	private String type;
	private String ownerType;
	/**
	 * This class has no setter for parentId. setChildNodeIds on a parent does not update its
	 * children's parentId, so keeping the two directions matched is left to the caller.
	 */
	private String parentId;
	private List<String> childNodeIds;
	private Link link;
	/**
	 * A loose map of values that sits beside the typed link; both are exposed through the
	 * IHotelNode getters.
	 */
	private Map<String, Object> href;
	private String activityClassName;
	private Map<String, Object> params;

	private List<String[]> images;
	private String[] mainImages;
	private String[] videos;
	private int imageId;
	private String icoMap;
	private String[] bgHorizontal;
	private String[] bgVertical;
	private boolean showBackground;

	/**
	 * lview and lviewSubType are plain strings, so any value is accepted and nothing here checks
	 * them against a fixed set.
	 */
	private String lview;
	private String lviewSubType;
	private String galleryBGColor;
	private String galleryGradientBGColor;
	private String galleryFontColor;
	private boolean textUnderChildren;

	private String moreInfoLink;
	private String moreInfoLinkTitle;

	private RegionLocation location;
	/**
	 * lat and lng are 0.0 when never set, which cannot be told apart from a real point at 0,0.
	 * location is a separate object and may be null.
	 */
	private double lat;
	private double lng;

	private boolean hasChildConditions;
	/**
	 * Each is kept as one raw comma-separated string; this class never splits or checks them.
	 */
	private String visibleConditions;
	private String unlockConditions;

	private List<Question> userProfile;
	private String userProfileCorrectAnswers;
	private int pressedAnswer;
	private List<QuestionItem> questionItems;

	private List<NamedList> attachments;
	private boolean fromAttachment;
	private List<String> poiIds;
	private List<String> speIds;
	private List<String> mapObjects;
	private Map<String, String> internalRefs;
	/**
	 * The getter hands out this same Date object, so changing it on the caller's side changes the
	 * node.
	 */
	private Date updated;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public String getSlug() {
		return slug;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The name of a NODE_TYPE constant.
	 */
	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Who owns the node, e.g. "HTL" for a hotel.
	 */
	public String getOwnerType() {
		return ownerType;
	}

	public String getParentId() {
		return parentId;
	}

	/**
	 * Null for a node without children.
	 */
	public List<String> getChildNodeIds() {
		return childNodeIds;
	}

	/**
	 * Replaces the list reference as given; the new children's parentId values are left as they
	 * were.
	 */
	public void setChildNodeIds(List<String> childNodeIds) {
		this.childNodeIds = childNodeIds;
	}

	@Override
	public Link getLink() {
		return link;
	}

	@Override
	public Map<String, Object> getHref() {
		return href;
	}

	public String getActivityClassName() {
		return activityClassName;
	}

	public void setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
	}

	/**
	 * Never null: an empty map is created on first access, so callers may put into it.
	 */
	public Map<String, Object> getParams() {
		// The new map is stored on the node, so entries a caller puts into it stay and later calls
		// see them.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		return params;
	}

	public void setParams(Map<String, Object> params) {
		// Null is allowed here; the next getParams call then creates a fresh empty map.
		this.params = params;
	}

	@Override
	public List<String[]> getImages() {
		return images;
	}

	public String[] getMainImages() {
		return mainImages;
	}

	public String[] getVideos() {
		return videos;
	}

	@Override
	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getIcoMap() {
		return icoMap;
	}

	public String[] getBgHorizontal() {
		return bgHorizontal;
	}

	public void setBgHorizontal(String[] bgHorizontal) {
		this.bgHorizontal = bgHorizontal;
	}

	public String[] getBgVertical() {
		return bgVertical;
	}

	public void setBgVertical(String[] bgVertical) {
		this.bgVertical = bgVertical;
	}

	public boolean isShowBackground() {
		return showBackground;
	}

	public String getLview() {
		return lview;
	}

	public void setLview(String lview) {
		this.lview = lview;
	}

	public String getLviewSubType() {
		return lviewSubType;
	}

	public String getGalleryBGColor() {
		return galleryBGColor;
	}

	public String getGalleryGradientBGColor() {
		return galleryGradientBGColor;
	}

	public String getGalleryFontColor() {
		return galleryFontColor;
	}

	public boolean isTextUnderChildren() {
		return textUnderChildren;
	}

	public String getMoreInfoLink() {
		return moreInfoLink;
	}

	public String getMoreInfoLinkTitle() {
		return moreInfoLinkTitle;
	}

	public RegionLocation getLocation() {
		return location;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public boolean isHasChildConditions() {
		return hasChildConditions;
	}

	public String getVisibleConditions() {
		return visibleConditions;
	}

	public String getUnlockConditions() {
		return unlockConditions;
	}

	public List<Question> getUserProfile() {
		return userProfile;
	}

	public String getUserProfileCorrectAnswers() {
		return userProfileCorrectAnswers;
	}

	/**
	 * Minutes before a skipped question is asked again; -1 means never again.
	 */
	public int getPressedAnswer() {
		return pressedAnswer;
	}

	public List<QuestionItem> getQuestionItems() {
		return questionItems;
	}

	public List<NamedList> getAttachments() {
		return attachments;
	}

	public boolean isFromAttachment() {
		return fromAttachment;
	}

	public List<String> getPoiIds() {
		return poiIds;
	}

	public List<String> getSpeIds() {
		return speIds;
	}

	public List<String> getMapObjects() {
		return mapObjects;
	}

	public Map<String, String> getInternalRefs() {
		return internalRefs;
	}

	public Date getUpdated() {
		return updated;
	}

	@Override
	public String toString() {
		// Prints only identity and tree fields; a null childNodeIds shows as "null".
		return "id=" + id + " name=" + name + " type=" + type + " parentId=" + parentId + " childNodeIds=" + childNodeIds;
	}
}
