/*
 * Groups a hotel's id, name and root StructureNode with its HotelInfo and its list of Shop
 * objects. The info and the shop list are created empty on first get, so those getters never
 * return null, even after a null was set.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.model.StructureNode;

import java.util.ArrayList;
import java.util.List;

/** Contains the hotel information. */
public class HotelStructure {

	private String name;
	private String id;
	private StructureNode rootNode;
	
	private HotelInfo hotelInfo;
	private List<Shop> shops;
	
	public HotelInfo getHotelInfo() {
		// Creates and keeps an empty HotelInfo on first access, so callers can fill it in without
		// a null check.
		if (hotelInfo == null) {
			hotelInfo = new HotelInfo();
		}
		return hotelInfo;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public StructureNode getRootNode() {
		return rootNode;
	}
	
	public List<Shop> getShops() {
		if (shops == null) {
			shops = new ArrayList<Shop>();
		}
		return shops;
	}
	
	public void setHotelInfo(HotelInfo hotelInfo) {
		this.hotelInfo = hotelInfo;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setRootNode(StructureNode rootNode) {
		this.rootNode = rootNode;
	}
	
	public void setShops(List<Shop> shops) {
		this.shops = shops;
	}
	
	@Override
	public String toString() {
		// Goes through getHotelInfo, so printing a structure with no info creates and stores an
		// empty HotelInfo.
		return "hotelInfo=[" + getHotelInfo() + "]" + 
				"  name=" + getName() + " id=" + getId() + " rootNode=" + getRootNode();
	}
}
