/*
 * Builds AdsBanner objects from campaign content documents keyed by campaign id, copying each
 * document's fields into a new banner. Documents that fail while the banner is built are logged
 * and skipped, so one bad document does not stop the rest. Optional parts, such as target ids and
 * the landing page attachment, only log their failures and keep the banner. Each banner that is
 * kept has a weight of at least 1, which the weighted random pick in AdsManager needs.
 */
package app.ads;

import com.cyrotia.audioguide.json.AdsBannerContentDocWrapper;
import com.cyrotia.mtg.model.json.AdsBannerContentDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.Logger2;

public final class AdsBannerFactory {
    /**
     * Converts a map of {@link AdsBannerContentDocWrapper} to a list of {@link AdsBanner}s.
     *
     * @param bannerDocWrappersByCampaignId
     *            a map of {@link AdsBannerContentDocWrapper}
     * @return
     *            a list of {@link AdsBanner}s
     */
    public static List<AdsBanner> createBanners(
        Map<String, AdsBannerContentDocWrapper> bannerDocWrappersByCampaignId
    ){
        List<AdsBanner> ads = new ArrayList<AdsBanner>();
        // Null or empty input yields an empty, mutable list rather than null.
        if(bannerDocWrappersByCampaignId == null || bannerDocWrappersByCampaignId.size() == 0) {
            return ads;
        }
        // Map keys are not used; banners come out in the order of the map's values.
        for(AdsBannerContentDocWrapper bannerWrapper : bannerDocWrappersByCampaignId.values()){
            AdsBanner banner;
            AdsBannerContentDoc bannerDoc = bannerWrapper.getDoc();
            try {
                banner = new AdsBanner();
                banner.campaignId = bannerDoc.campaignId;
                banner.weight = bannerDoc.weight;
                banner.landing = bannerDoc.landing;
                banner.type = bannerDoc.type;
                // A document without a type throws here, and the outer catch drops that banner;
                // every type other than BNR gets priority 8.
                if(!banner.type.equals(AdsBanner.TYPE_BNR)) {
                    banner.priority = 8;
                }
                banner.name = bannerDoc.title;
                banner.tags = bannerDoc.tags;
                banner.tagKeys = bannerDoc.tagKeys;
                // Must run before the attachment setters below, which build their paths from
                // adsNodeId.
                banner.adsNodeId = bannerDoc.adsNodeId;
                banner.adsActions = bannerDoc.adsActions;
                banner.speType = bannerDoc.speType;
                try {
                    // The runtime cast succeeds only for an ArrayList; any other list type is
                    // logged and leaves targetIds null, which getTargetIds later turns into an
                    // empty list.
                    banner.targetIds = (ArrayList<String>) bannerDoc.targetIds;
                } catch(Exception e) {
                    Logger2.error("AdvertismentHelper", "Exception. Was hidden!", e);
                }

                // A null landing throws here and the banner is dropped by the outer catch.
                if( banner.landing.equals( "node" ) ) {
                    AdsBannerContentDoc.LandingPage landingPage = bannerDoc.landingPage;
                    if (landingPage != null){
                        if (landingPage.title != null){
                            banner.landingTitle = landingPage.title;
                        }
                        if (landingPage.description != null){
                            banner.landingDescription = landingPage.description;
                        }
                        try {
                            // A failure here is logged but the banner is kept, unlike a failure
                            // with the banner image below.
                            banner.setLandingAttachmentId(landingPage.attachmentId);
                        } catch(Exception e) {
                            Logger2.error("AdvertismentHelper", "Exception ---", e);
                        } catch(Error e) {
                            Logger2.error("AdvertismentHelper", "Error ---", e);
                        }
                    }
                }

                try {
                    // Failure to set the banner image drops the whole banner.
                    banner.setBannerAttachmentId(bannerDoc.bannerImageAttachmentId);
                } catch(Exception e) {
                    Logger2.error("AdvertismentHelper", "Exception !!", e);
                    banner = null;
                } catch(Error e) {
                    Logger2.error("AdvertismentHelper", "Error !!", e);
                    banner = null;
                }

            } catch(Exception e) {
                Logger2.error("AdvertismentHelper", "Exception !", e);
                banner = null;
            } catch(Error e) {
                Logger2.error("AdvertismentHelper", "Error !", e);
                banner = null;
            }

            if(null != banner) {
                // pickWeightedAdId gives each ad one array slot per weight unit, so weights 3 and
                // 0 become 3 and 1, a sum of 4, and the second ad is picked once in four draws.
                if(banner.weight < 1) {
                    banner.weight = 1; // weight must be positive for a valid input for the random picker
                }
                ads.add(banner);
            }
        }
        return ads;
    }
}
