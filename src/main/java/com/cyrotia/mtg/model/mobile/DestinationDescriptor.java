package com.cyrotia.mtg.model.mobile;

import com.cyrotia.mtg.model.misc.Location;

/**
 * Describes one destination for listing. The id, country id and location are fixed at
 * construction, and everything else is set afterwards. The natural order sorts by country name,
 * then by destination name, ignoring case.
 */
public class DestinationDescriptor implements Comparable<DestinationDescriptor> {
	private String androidLink;
	private String appPrimaryColor;
	private final String countryId;
	private String countryName;
	private Location countryLocation;
	private int countryZoom;
	private String description;
	private final String id;
	private String iosLink;
	private final Location location;
	private String logo;
	private long mediaSize;
	private String name;

	/**
	 * Defaults to 50 km until setRadiusKm overrides it.
	 */
	private long radiusKm = 50;
	private String slug;
	private String unionId;
	private String unionName;

	/**
	 * Covers only id, name, country id, location, logo, colour, country name, slug and media size.
	 * Links, description, radius, zoom, country location and union fields are left out.
	 */
	@Override
	public String toString() {
		return "id = " + id + ", name = "+ name + ", countryId = "
				+ countryId + ", location = " + location + ", logo = " + logo
				+ ", appPrimaryColor = " + appPrimaryColor
				+ ", countryName = " + countryName + ", slug = " + slug
				+ ", mediaSize = " + mediaSize;
	}

	/**
	 * Unlike the other three arguments, name can still be changed later through setName.
	 */
	public DestinationDescriptor(String id, String name, String countryId,	Location location) {
		this.id = id;
		this.name = name;
		this.countryId = countryId;
		this.location = location;
	}

	@Override
	public int compareTo(DestinationDescriptor descriptor) {
		// Compares one combined key. For example, "Austria_Vienna" sorts after "austria_Graz"
		// because the country parts and separator are equal ignoring case, and 'v' follows 'g'. A
		// null name or country name takes part as the text "null".
		return (countryName + "_" + name)
				.compareToIgnoreCase(descriptor.getCountryName() + "_" + descriptor.getName());
	}

	public String getAndroidLink() {
		return androidLink;
	}

	public String getAppPrimaryColor() {
		return appPrimaryColor;
	}

	public String getCountryId() {
		return countryId;
	}

	public Location getCountryLocation() {
		return countryLocation;
	}

	public String getCountryName() {
		return countryName;
	}

	public int getCountryZoom() {
		return countryZoom;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getIosLink() {
		return iosLink;
	}

	public Location getLocation() {
		return location;
	}

	public String getLogo() {
		return logo;
	}

	public long getMediaSize() {
		return mediaSize;
	}

	public String getName() {
		return name;
	}

	public long getRadiusKm() {
		return radiusKm;
	}

	public String getSlug() {
		return slug;
	}

	public String getUnionId() {
		return unionId;
	}

	public String getUnionName() {
		return unionName;
	}

	public void setAndroidLink(String androidLink) {
		this.androidLink = androidLink;
	}

	public void setAppPrimaryColor(String appPrimaryColor) {
		this.appPrimaryColor = appPrimaryColor;
	}

	public void setCountryLocation(Location countryLocation) {
		this.countryLocation = countryLocation;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCountryZoom(int countryZoom) {
		this.countryZoom = countryZoom;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIosLink(String iosLink) {
		this.iosLink = iosLink;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setMediaSize(long mediaSize) {
		this.mediaSize = mediaSize;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRadiusKm(long radiusKm) {
		this.radiusKm = radiusKm;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public void setUnionName(String unionName) {
		this.unionName = unionName;
	}

}
