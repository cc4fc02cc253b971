package com.cyrotia.mtg.model.mobile;

import com.cyrotia.model.AudioFile;
import com.cyrotia.model.VideoFile;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.geometry.IArea;

import java.util.List;

/**
 * A point of interest: where it is, what is told and shown about it, and how it is displayed.
 * Two pois are equal when their ids are equal.
 */
public class Poi {

	private String id;
	private String title;
	private String body;
	private String bodyLong;
	private String board;
	private LatLng location;
	private List<IArea> areas;
	private PoiViewType viewType;
	private List<String[]> photos;
	private String[] mainPhotos;
	private String videoUrl;
	private List<AudioFile> audioFiles;
	private List<VideoFile> videoFiles;
	private List<NamedList> attachments;
	private List<String> tagKeys;
	private String tagPic;
	private Contact contact;
	private QRCodeData qrCodeData;
	private String destinationId;
	private String subDestinationNodeId;
	private String partnerId;
	private String deviceId;
	private long date;
	private boolean autoPlay;
	private boolean nomoney;
	private boolean showOnMap = true;
	private boolean userDefined;
	private boolean userTracking;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBodyLong() {
		return bodyLong;
	}

	public String getBoard() {
		return board;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public List<IArea> getAreas() {
		return areas;
	}

	public PoiViewType getViewType() {
		return viewType;
	}

	public void setViewType(PoiViewType viewType) {
		this.viewType = viewType;
	}

	public List<String[]> getPhotos() {
		return photos;
	}

	public void setPhotos(List<String[]> photos) {
		this.photos = photos;
	}

	public String[] getMainPhotos() {
		return mainPhotos;
	}

	public void setMainPhotos(String[] mainPhotos) {
		this.mainPhotos = mainPhotos;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public List<AudioFile> getAudioFiles() {
		return audioFiles;
	}

	public List<VideoFile> getVideoFiles() {
		return videoFiles;
	}

	public List<NamedList> getAttachments() {
		return attachments;
	}

	public List<String> getTagKeys() {
		return tagKeys;
	}

	public String getTagPic() {
		return tagPic;
	}

	public Contact getContact() {
		return contact;
	}

	public QRCodeData getQrCodeData() {
		return qrCodeData;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getSubDestinationNodeId() {
		return subDestinationNodeId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public long getDate() {
		return date;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isNomoney() {
		return nomoney;
	}

	public boolean isShowOnMap() {
		return showOnMap;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	/**
	 * Whether the poi is shown while the user position is tracked.
	 */
	public boolean isUserTracking() {
		return userTracking;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Poi other = (Poi) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return 31 + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return "id=" + id + " title=" + title + " location=" + location;
	}
}
