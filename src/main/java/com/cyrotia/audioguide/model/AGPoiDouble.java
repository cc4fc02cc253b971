package com.cyrotia.audioguide.model;

import app.poi.PoiItem;

/**
 * Utiliy class that allows storing one or two object of type {@link PoiItem} in
 * the same instance
 * <p>
 *
 */
public class AGPoiDouble
{
	private PoiItem agpoi1 = null;
	private PoiItem agpoi2 = null;

	public AGPoiDouble(PoiItem agpoi1, PoiItem agpoi2)
	{
		super();
		// Each non-null argument is stored as a new PoiItem built from it, not as the passed
		// reference. A null argument leaves that slot null.
		if (agpoi1 != null)
			this.setAgpoi1(new PoiItem(agpoi1));
		if (agpoi2 != null)
			this.setAgpoi2(new PoiItem(agpoi2));
	}

	public AGPoiDouble()
	{
		super();
	}

	public PoiItem getAgpoi1()
	{
		return agpoi1;
	}

	public PoiItem getAgpoi2()
	{
		return agpoi2;
	}

	public void setAgpoi1(PoiItem agpoi1)
	{
		this.agpoi1 = agpoi1;
	}

	public void setAgpoi2(PoiItem agpoi2)
	{
		this.agpoi2 = agpoi2;
	}
}
