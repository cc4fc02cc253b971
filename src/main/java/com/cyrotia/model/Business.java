/*
 * Settings record for a business or hotel entry. It holds ids that link it to contact,
 * destination, partner and point-of-interest records, feature switches for calls, chat, files,
 * video and push, display choices for the gallery and start page, and per-language media sizes.
 * Most fields are plain getter and setter pairs. A few getters create a default value on first
 * access, and several fields start with preset values.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.hotel.HasMedia;
import com.cyrotia.mtg.model.hotel.HasUITheme;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Business implements PStatus, HasMedia, HasUITheme {

        /**
         * Numbered price tiers 1 to 5. They are neither final nor read by this class.
         */
        public static int  PRCAT_1 = 1,
                PRCAT_2 = 2,
                PRCAT_3 = 3,
                PRCAT_4 = 4,
                PRCAT_5 = 5;

        /**
         * Switches whether calling is offered. It defaults to false like every boolean here.
         */
        private boolean callAllowed;
        private String  contactId;
        private String destinationId;
        private String id;
        private String partnerId;
        private String poiId;
        /**
         * The business kind. It starts as null and has no default.
         */
        private BUZ_TYPE  type;
        private RegionLocation region;
        /**
         * The publication status from PStatus. It is a separate field from the sync status
         * declared below.
         */
        private STATUS pstatus;

        private List<Language> languages;

        /**
         * These two flags, with the two public fields fileLinksEnabled and videoContentEnabled
         * below, are stored independently. Setting one does not change the others.
         */
        private boolean chatAllowed;
        private boolean enableFiles;
        private boolean enableVideos;
        private String qrUrl;
        /**
         * Stored and returned as given; no hashing or checking happens in this class.
         */
        private String password;
        /**
         * The questions that make up the user profile. Unlike the language list, getUserProfile
         * may return null.
         */
        private List<Question> userProfile;
        private DSTR_TYPE distr;
        private boolean pushEnabled;

        private ImageFile background;

        private ImageFile logo;

        /**
         * Starts at 1, so a record that never sets a file server uses server 1.
         */
        private int fileServerId = 1;
        /**
         * The gallery list view with its grid subtype is the default layout.
         */
        private StructureNode.LVIEW_TYPE lview = StructureNode.LVIEW_TYPE.GALLERY;
        private StructureNode.LVIEW_SUBTYPE lviewSubType= StructureNode.LVIEW_SUBTYPE.GRID0;
        /**
         * Colors are hex strings in #RRGGBB form, starting as white text on grey with a darker
         * grey gradient.
         */
        private String galleryFontColor ="#FFFFFF", galleryBGColor="#CECECE", galleryGradientBGColor = "#808080";
        private String mapNodeImageUrl;
        /**
         * Starts at 5. The unit is not set in this class.
         */
        private int imageInterval = 5;
        /**
         * Public and initially null; getParams returns it without creating a map.
         */
        public Map<String, Object> params;
        /**
         * Starts at 0, which is none of the PRCAT values 1 to 5.
         */
        private int  priceCategory = 0;
        /**
         * Records start in the New sync state.
         */
        private SyncStatus status = SyncStatus.New;

        /**
         * A TreeMap keeps the media sizes sorted by the natural ordering of the Language key.
         */
        private Map<Language, Long> langMediaSizes = new TreeMap<>();
        /**
         * The total media size. Nothing here keeps it equal to the sum of the per-language sizes.
         */
        private long mediaSize;

        private boolean released;

        public boolean fileLinksEnabled;
        public boolean videoContentEnabled;

        /**
         * The start page opens full page with the image sized to cover unless set otherwise.
         */
        private STARTPAGE_VIEW_TYPE startpageViewType = STARTPAGE_VIEW_TYPE.fullpage;
        private STARTPAGE_IMAGE_SIZE startpageImageSize = STARTPAGE_IMAGE_SIZE.cover;
        /**
         * Optional node ids for custom start and root pages. They are public and stay null until
         * assigned.
         */
        public String startPageCustomNodeId;
        public String rootPageCustomNodeId;

        public Business() { 	}

        public enum BUZ_TYPE{   htl, buz, sales, info  }
        public enum STARTPAGE_VIEW_TYPE{ locked, fullpage, halfpage  }
        public enum STARTPAGE_IMAGE_SIZE{ cover, contain  }

        public enum DSTR_TYPE { prtn}

        @Override
        public boolean isHotel() {
            return true;
        }

        public ImageFile getBackground() {
            return background;
        }

        public String getContactId() {
            return contactId;
        }

        public String getDestinationId() {
            return destinationId;
        }

        public DSTR_TYPE getDistr() {
            return distr;
        }

        public int getFileServerId() {
            return fileServerId;
        }

        public String getGalleryBGColor() {
            return galleryBGColor;
        }

        public String getGalleryFontColor() {
            return galleryFontColor;
        }

        public String getGalleryGradientBGColor() {
            return galleryGradientBGColor;
        }

        public String getId() {
            return id;
        }

        public int getImageInterval() {
            return imageInterval;
        }

        /**
         * If the map was set to null it is replaced by an empty HashMap, which, unlike the initial
         * TreeMap, keeps no key order.
         */
        public Map<Language, Long> getLangMediaSizes() {
            if (langMediaSizes==null) {
                langMediaSizes = new HashMap<>();
            }
            return langMediaSizes;
        }

        /**
         * Created empty on first access, so callers can add languages directly.
         */
        public List<Language> getLanguages() {
            if (languages==null) {
                languages = new ArrayList<>();
            }
            return languages;
        }

        public ImageFile getLogo() {
            return logo;
        }

        public StructureNode.LVIEW_TYPE getLview() {
            return lview;
        }

        /**
         * A null subtype, for example after setLviewSubType(null), is reset to GRID0 and stored,
         * so the getter never returns null.
         */
        public StructureNode.LVIEW_SUBTYPE getLviewSubType() {
            if (lviewSubType==null) lviewSubType= StructureNode.LVIEW_SUBTYPE.GRID0;
            return lviewSubType;
        }

        public String getMapNodeImageUrl() {
            return mapNodeImageUrl;
        }

        public long getMediaSize() {
            return mediaSize;
        }

        /**
         * Returns the publication status. getStatus below returns the sync status instead.
         */
        public PStatus.STATUS getPStatus() {
            return pstatus;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPassword() {
            return password;
        }

        public String getPoiId() {
            return poiId;
        }

        public int getPriceCategory() {
            return priceCategory;
        }

        public String getQrUrl() {
            return qrUrl;
        }

        public RegionLocation getRegion() {
            return region;
        }

        public String getRootPageCustomNodeId() {
            return rootPageCustomNodeId;
        }

        public String getStartPageCustomNodeId() {
            return startPageCustomNodeId;
        }

        public STARTPAGE_IMAGE_SIZE getStartpageImageSize() {
            return startpageImageSize;
        }

        public STARTPAGE_VIEW_TYPE getStartpageViewType() {
            return startpageViewType;
        }

        public SyncStatus getStatus() {
            return status;
        }

        public BUZ_TYPE getType() {
            return type;
        }

        public List<Question> getUserProfile() {
            return userProfile;
        }

        public boolean isCallAllowed() {
            return callAllowed;
        }

        public boolean isChatAllowed() {
            return chatAllowed;
        }

        public boolean isEnableFiles() {
            return enableFiles;
        }

        public boolean isEnableVideos() {
            return enableVideos;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public boolean isReleased() {
            return released;
        }

        public void setBackground(ImageFile background) {
            this.background = background;
        }

        public void setCallAllowed(boolean callAllowed) {
            this.callAllowed = callAllowed;
        }

        public void setChatAllowed(boolean chatAllowed) {
            this.chatAllowed = chatAllowed;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        public void setDestinationId(String destinationId) {
            this.destinationId = destinationId;
        }

        public void setDistr(DSTR_TYPE distr) {
            this.distr = distr;
        }

        public void setEnableFiles(boolean enableFiles) {
            this.enableFiles = enableFiles;
        }

        public void setEnableVideos(boolean enableVideos) {
            this.enableVideos = enableVideos;
        }

        public void setFileServerId(int fileServerId) {
            this.fileServerId = fileServerId;
        }

        public void setGalleryBGColor(String galleryBGColor) {
            this.galleryBGColor = galleryBGColor;
        }

        public void setGalleryFontColor(String galleryFontColor) {
            this.galleryFontColor = galleryFontColor;
        }

        public void setGalleryGradientBGColor(String galleryGradientBGColor) {
            this.galleryGradientBGColor = galleryGradientBGColor;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImageInterval(int imageInterval) {
            this.imageInterval = imageInterval;
        }

        public void setLangMediaSizes(Map<Language, Long> langMediaSizes) {
            this.langMediaSizes = langMediaSizes;
        }

        public void setLanguages(List<Language> languages) {
            this.languages = languages;
        }

        public void setLogo(ImageFile logo) {
            this.logo = logo;
        }

        public void setLview(StructureNode.LVIEW_TYPE lview) {
            this.lview = lview;
        }

        /**
         * Passing null is allowed; the getter restores GRID0 on the next read.
         */
        public void setLviewSubType(StructureNode.LVIEW_SUBTYPE lviewSubType) {
            this.lviewSubType = lviewSubType;
        }

        public void setMapNodeImageUrl(String mapNodeImageUrl) {
            this.mapNodeImageUrl = mapNodeImageUrl;
        }

        public void setMediaSize(long mediaSize) {
            this.mediaSize = mediaSize;
        }

        public void setPStatus(PStatus.STATUS pstatus) {
            this.pstatus = pstatus;
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }

        public void setPartnerId(String partnerId) {
            this.partnerId = partnerId;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPoiId(String poiId) {
            this.poiId = poiId;
        }

        public void setPriceCategory(int priceCategory) {
            this.priceCategory = priceCategory;
        }

        public void setPushEnabled(boolean pushEnabled) {
            this.pushEnabled = pushEnabled;
        }

        public void setQrUrl(String qrUrl) {
            this.qrUrl = qrUrl;
        }

        public void setRegion(RegionLocation region) {
            this.region = region;
        }

        public void setReleased(boolean released) {
            this.released = released;
        }

        public void setRootPageCustomNodeId(String rootPageCustomNodeId) {
            this.rootPageCustomNodeId = rootPageCustomNodeId;
        }

        public void setStartPageCustomNodeId(String startPageCustomNodeId) {
            this.startPageCustomNodeId = startPageCustomNodeId;
        }

        public void setStartpageImageSize(STARTPAGE_IMAGE_SIZE startpageImageSize) {
            this.startpageImageSize = startpageImageSize;
        }

        public void setStartpageViewType(STARTPAGE_VIEW_TYPE startpageViewType) {
            this.startpageViewType = startpageViewType;
        }

        /**
         * Sets the sync state only; the publication status changes through setPStatus.
         */
        public void setStatus(SyncStatus status) {
            this.status = status;
        }

        public void setType(BUZ_TYPE type) {
            this.type = type;
        }

        public void setUserProfile(List<Question> userProfile) {
            this.userProfile = userProfile;
        }
    }
