/*
 * Wraps a PoiReduced with the settings a list needs to show it: a view type, taken from the
 * VIEW_TYPE constants, and a distance. Equality and hashing depend only on the wrapped poi, so two
 * wrappers with different distances or view types are equal. getPhotosList builds the photo URL
 * list once from the poi's photo arrays and caches it in images. getFullSizeImagesList and
 * getThumbnailsList each project one URL out of that cached list.
 */
package com.cyrotia.audioguide.model;

import app.poi.PhotoUrls;
import app.poi.PoiItem;

import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a {@link PoiReduced} with the settings used to show it in a
 * list.
 */
public class AGPoiReduced 
{
	/**
	 * Values for guiViewType; the field's default of 0 is VIEW_TYPE_ITEM.
	 */
	public final static int VIEW_TYPE_ITEM = 0;
	public final static int VIEW_TYPE_HEADER = 1;
	public final static int VIEW_TYPE_JOURNAL_HEADER = 2;
	public final static int VIEW_TYPE_JOURNAL_AFTER_LOGIN_INFO = 3;
	public final static int VIEW_TYPE_WIDE_ITEM = 4;
	
	private int guiViewType = 0;
	
	private PoiReduced poi = null;
	/**
	 * Holds -1 until setDistance is called.
	 */
	private int distance = -1;
	
	/**
	 * Shares the other wrapper's PoiReduced reference but copies nothing else, so the copy starts
	 * at distance -1, VIEW_TYPE_ITEM and no cached images.
	 */
	public AGPoiReduced(AGPoiReduced agpoi)
	{
		this.poi = agpoi.poi;
	}

	public AGPoiReduced(PoiReduced poi)
	{
		this.poi = poi;
	}
	
	public AGPoiReduced(Poi poi)
	{
		this.poi = new PoiReduced(poi);
	}

	public AGPoiReduced(PoiItem agpoi)
	{
		this.poi = new PoiReduced(agpoi.poi);
	}

	/**
	 * Compares only poi, matching hashCode below; distance and guiViewType are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AGPoiReduced other = (AGPoiReduced) obj;
		if (poi == null)
		{
			if (other.poi != null)
				return false;
		}
		else if (!poi.equals(other.poi))
			return false;
		return true;
	}

	public LatLng getCoordinates()
	{
		return poi.getLocation();
	}

	public int getDistance()
	{
		return distance;
	}

	public int getGuiViewType()
	{
		return guiViewType;
	}

	public String getId()
	{
		return poi.getId();
	}

	public PoiReduced getPoi()
	{
		return poi;
	}

	public PoiViewType getPoiViewType()
	{
		return poi.getViewType();
	}

	public String getTitle()
	{
		return poi.getTitle();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Gives 31 + poi.hashCode(), or 31 when poi is null, so equal wrappers hash alike.
		result = prime * result + ((poi == null) ? 0 : poi.hashCode());
		return result;
	}

	public void setDistance(int distance)
	{
		this.distance = distance;
	}

	public void setGuiViewType(int guiViewType)
	{
		this.guiViewType = guiViewType;
	}

	@Override
	public String toString()
	{
		// Reads through poi, so a non-null poi is required.
		return getId() + " " + getCoordinates() + " " + getTitle();
	}

	public List<String> getFullSizeImagesList()
	{
		// One URL per PhotoUrls entry, in the same order as getPhotosList.
		List<PhotoUrls> list = getPhotosList();
		ArrayList<String> ret = new ArrayList<String>();
		for (PhotoUrls iu : list)
			ret.add(iu.mobileUrl);
		return ret;
	}	
	
	public List<String> getThumbnailsList()
	{
		List<PhotoUrls> list = getPhotosList();
		ArrayList<String> ret = new ArrayList<String>();
		for (PhotoUrls iu : list)
			ret.add(iu.thumbUrl);
		return ret;
	}

	/**
	 * Lazily builds the {@link PhotoUrls} list from the photo URL arrays of the
	 * POI.
	 * 
	 * @return
	 */
	
	public List<PhotoUrls> images = null;
	/**
	 * The first null check skips the lock once the list exists; the second check inside the lock
	 * stops a racing thread from building it again. The lock is the poi object, which wrappers
	 * made by the copy constructor share.
	 */
	public List<PhotoUrls> getPhotosList()
	{
		if (images == null)
		{
			synchronized (poi)
			{
				if (images == null)
				{
					List<PhotoUrls> retLst = new ArrayList<>();
					List<String[]> list = poi.getPhotos();
					for (String[] pArr : list)
					{
						PhotoUrls iu = null;
						// Null or empty arrays are skipped. A length of 2 or 3 passes every
						// element; any other length passes only the first, so {"a","b","c","d"}
						// becomes PhotoUrls("a").
						if (pArr != null && pArr.length > 0)
						{
							if (pArr.length == 2) iu = new PhotoUrls(pArr[0], pArr[1]);
							else if (pArr.length == 3) iu = new PhotoUrls(pArr[0], pArr[1], pArr[2]);
							else iu = new PhotoUrls(pArr[0]);
						}
						
						if (iu != null)
							retLst.add(iu);
					}
		
					// Assigned only after the loop finishes, so later callers get the complete
					// list.
					images = retLst;
				}
			}
		}
		
		return images;
	}
}
