/*
 * Holds the data of one ad campaign, filled field by field by AdsBannerFactory and read by
 * AdsManager and AdsActionRepository. The campaign id serves as the ILabelledImage id. The two
 * attachment setters derive relative image paths from adsNodeId, so that id must be set before
 * they are called. type distinguishes banner, marker and special-offer ads, and speType further
 * splits special offers.
 */
package app.ads;

import android.graphics.drawable.Drawable;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdsBanner implements ILabelledImage {

    public static final String TYPE_BNR = "BNR";
    public static final String TYPE_MRK = "MRK";
    public static final String TYPE_SPE  = "SPE";

    /**
     * Offer type covering all offers
     */
    public static final String SPE_TYPE_ALL = "ALL";
    /**
     * Field values for {@link #speType}
     */
    public static final String TYPE_SPE_2FOR1 = "ACTION2FOR1";
    public static final String TYPE_SPE_3FOR2 = "ACTION3FOR2";
    public static final String TYPE_SPE_DISCOUNT = "DISCOUNT";
    public static final String TYPE_SPE_GIFT = "GIFT";
    public static final String TYPE_SPE_HAPPYHOUR = "HAPPYHOUR";
    public static final String TYPE_SPE_NEW_OFFER = "NEW_OFFER";

    /**
     * Used as the lookup key by AdsManager.findAdById and as the value of the weighted pick.
     */
    public String campaignId;
    public List<String> tags;
    @SuppressWarnings("unused")
	public List<String> tagKeys;
    public List<AdsAction> adsActions;
    public String type;
    //offer type of SPE ads
    public String speType;
    /**
     * Relative share in the weighted pick; AdsBannerFactory raises values below 1 to 1.
     */
    public int weight;
    public ArrayList<String> targetIds;
    /**
     * Defaults to empty, so getName falls back to location names only when a caller explicitly
     * sets null, as the factory does when a document has no title.
     */
    public String name = "";
    public String landingTitle = "";
    public String landingDescription = "";
    @SuppressWarnings("unused")
	public int priority = 0;
	@SuppressWarnings("unused")
	public String landing;

    //attachment id for the landing picture
    public String landingAttachmentId;
    //path of the landing picture
    public String landingUrl;
    //attachment id for banner picture
    public String bannerAttachmentId;
    //path of the banner picture
    public String img = null;
    //id of the ads node
    public String adsNodeId = null;

    @SuppressWarnings("unused")
	public Map<String, String> params = new HashMap<String, String>();

    public AdsBanner() {

    }

    public ArrayList<String> getTargetIds() {
        // Created on demand so callers such as AdsManager.updateMarkedAds can call contains
        // without a null check.
        if(targetIds == null) {
            targetIds = new ArrayList<String>();
        }
        return targetIds;
    }

    @Override
    public String getName(){
        if (name != null)
            return name;
        else {
            // Falls back to the ad's landing title, POI title or target POI titles joined by "::".
            return AdsManager.getInstance().getAdLocationNames(this.campaignId);
        }
    }

    public Drawable getImage(){
        // A set img path takes precedence; otherwise the raw banner attachment id is used as the
        // image name.
        if (img != null)
            return AppData.getInstance().getImageByName(img);
        else
            return AppData.getInstance().getImageByName(bannerAttachmentId);
    }

    @Override
    public String getImg(){
        return img;
    }

    @Override
    public void setId(String id){
        campaignId = id;
    }

    @Override
    public void setName(String n){
        name = n;
    }

    @Override
    public void setImg(String image){
        this.img = image;
    }

    @Override
    public String getId() {
        return this.campaignId;
    }

    public void setLandingAttachmentId( String attachmentId )
    {
        this.landingAttachmentId = attachmentId;
        // For adsNodeId "n1" and attachment "a7" this gives "adslanding/1/n1/a7"; the path uses
        // whatever adsNodeId holds at call time.
        this.landingUrl = "adslanding/1/"+ this.adsNodeId +"/"+landingAttachmentId;
    }
    public void setBannerAttachmentId( String attachmentId )
    {
        this.bannerAttachmentId = attachmentId;
        // Overwrites any img set before, for example "adsnode/1/n1/b2" for node "n1" and
        // attachment "b2".
        this.img = "adsnode/1/"+ this.adsNodeId +"/"+bannerAttachmentId;
    }

}
