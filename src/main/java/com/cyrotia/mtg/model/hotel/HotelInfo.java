/*
 * Holds one hotel's data as a mutable bean: display fields, image arrays, logo sizes, node ids,
 * profile questions, a location and a media size, plus a map of nodes keyed by id. Nodes go in
 * through addNode or setNodes and come out through getNodes or getNodeById, which all use the same
 * map field, so the map set last is the one queried. Getters return the stored arrays, maps and
 * lists themselves, so a caller's change to them changes this object too.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Contains all info of a specified hotel.
 *
 */
public class HotelInfo {

	private String name;
	private String[] logo;
	private String[] images;
    private String[] background;
    /**
     * Maps each key to an int array; this class never reads the keys or the array layout, it only
     * stores what the setter gives it.
     */
    private Map<String,int[]> logoDimensions;
	private String startPageCustomNodeId;
	private String rootNodeId;
	private String rootPageCustomNodeId;
	/**
	 * Starts as an empty HashMap so addNode works on a new object; setNodes replaces it, and
	 * setting null there makes addNode and getNodeById throw NullPointerException.
	 */
	private Map<String,Node> nodes = new HashMap<String,Node>(); 
	private String description;
	/**
	 * Public, so it can be written directly as well as through setUserProfile; both reach the same
	 * field that getUserProfileQuestions returns.
	 */
	public List<Question> userProfileQuestions;
	private boolean pushEnabled;
	private LatLng hotelLocation;
	private long mediaSize;

	/**
	 * Keys the node by its own getId(), so adding a second node with the same id replaces the
	 * first.
	 */
	public void addNode(Node n) {
		nodes.put(n.getId(), n);
	}

    public String[] getBackground() {
        return background;
    }

    public String getDescription() {
		return description;
	}

	public String[] getImages() {
		return images;
	}

	public String[] getLogo() {
		return logo;
	}

    public Map<String,int[]> getLogoDimensions() { return logoDimensions; }
	
	public String getName() {
		return name;
	}
	
	public Map<String, Node> getNodes() {
		return nodes;
	}
	
	public String getRootNodeId() {
		return rootNodeId;
	}
	
	public String getRootPageCustomNodeId() {
		return rootPageCustomNodeId;
	}
	
	public String getStartPageCustomNodeId() {
		return startPageCustomNodeId;
	}
	
	public List<Question> getUserProfileQuestions() {
		return userProfileQuestions;
	}
	
	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setBackground(String[] background) {
        this.background = background;
    }

    public void setDescription(String description) {
		this.description = description;
	}
	
	public void setHotelLocation(LatLng hotelLocation) {
		this.hotelLocation = hotelLocation;
	}
	
	public void setImages(String[] images) {
		this.images = images;
	}
	
	public void setLogo(String[] logo) {
		this.logo = logo;
	}

    public void setLogoDimensions(Map<String,int[]> logoDimensions) {
        this.logoDimensions = logoDimensions;
    }

    public void setName(String name) {
		this.name = name;
	}
	
	public void setNodes(Map<String, Node> nodes) {
		this.nodes = nodes;
	}
	
	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}
	
	public void setRootNodeId(String rootNodeId) {
		this.rootNodeId = rootNodeId;
	}
	
	public void setRootPageCustomNodeId(String rootPageCustomNodeId) {
		this.rootPageCustomNodeId = rootPageCustomNodeId;
	}
	
	public void setStartPageCustomNodeId(String startPageCustomNodeId) {
		this.startPageCustomNodeId = startPageCustomNodeId;
	}
	
	/**
	 * Stores the list that getUserProfileQuestions returns, despite the differing name.
	 */
	public void setUserProfile(List<Question> userProfileQuestions) {
		this.userProfileQuestions = userProfileQuestions;
	}
	
	/**
	 * Size of the hotel's media in bytes.
	 */
	public long getMediaSize() {
		return mediaSize;
	}

	/**
	 * The node with this id among getNodes(), or null.
	 */
	public Node getNodeById(String id) {
		return getNodes().get(id);
	}

	public LatLng getHotelLocation() {
		return hotelLocation;
	}

	@Override
	public String toString() {
		return "name=" + getName() + " description=" + getDescription();
	}
}
