/*
 * Presents an ad action as a labelled image. The id comes from the action, and the name and image
 * come from the banner that AdsManager finds for the action's campaign id.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

/**
 * An ad action (coupon) shown as a labelled image; name and image come from its campaign's
 * banner in the loaded content.
 */
public class ActionWrapper implements ILabelledImage {
    private final AdsAction action;
    private String id;
    private String name;
    private String img;

    public ActionWrapper(AdsAction action) {
        this.action = action;
        this.id = action != null ? action.getId() : null;
        // A null action, or a campaign with no banner found, leaves name and image null. The
        // values are taken once here, so a later reassignment of the banner's fields is not seen.
        app.ads.AdsBanner banner = action != null ? app.ads.AdsManager.getInstance().findAdById(action.getCampaignId()) : null;
        if (banner != null) {
            this.name = banner.name;
            this.img = banner.img;
        }
    }

    public AdsAction getAction() {
        return action;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImg() {
        return img;
    }

    @Override
    public void setImg(String img) {
        this.img = img;
    }
}
