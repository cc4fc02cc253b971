/*
 * Adapts a loaded JsonDoc to the HotelInfo API by reading and writing the document's fields
 * directly rather than keeping copies. Most getters choose between a primary and an alternate
 * ("2") info doc, image or POI map: the alternate wins only when the static alter-mode flag is on
 * and that alternate is non-null. The flag is shared by every instance; the constructor may switch
 * it on from the AppData container, and setAlterModeForPartner sets it either way. Setters that
 * touch the document always write the primary fields, while the background, root and custom node
 * id setters go to the superclass.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.hotel.HotelInfo;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.settings.AppPreferences;

public class HotelInfoDocWrapper extends HotelInfo {

    @Override
    public String getRootNodeId() {
        // The id comes from preferences on every call, so a value stored through setRootNodeId is
        // not what this getter returns.
        return AppPreferences.instance.getHotelId();
    }

    /**
     * Reads and writes go straight to this shared document, so changes made here are visible to
     * every other holder of the same JsonDoc.
     */
    public JsonDoc hotelDoc;


    public HotelInfoDocWrapper(JsonDoc hotelDoc) {

        this.hotelDoc = hotelDoc;

        // This can only turn the flag on: a null container or a false container flag leaves the
        // static value as it was, including true from an earlier wrapper.
        if (AppData.getInstance().getContainer() != null)
            if (AppData.getInstance().getContainer().isAlterModeForPartner)
                isAlterModeForPartner = true;


    }

    @Override
    public void addNode(com.cyrotia.mtg.model.hotel.Node hotelNode) {

        // A node whose id is already in the map replaces the earlier entry.
        hotelDoc.nodes.put(hotelNode.getId(), hotelNode);

    }

    /**
     * Static, so one change affects every wrapper in the process, including ones created earlier.
     */
    private static boolean isAlterModeForPartner = false;

    public static void setAlterModeForPartner(boolean alterModeForPartner) {
        isAlterModeForPartner = alterModeForPartner;
    }


    @Override
    public String[] getBackground() {
        return super.getBackground();
    }

    @Override
    public String getDescription()
    {
        // Example: with the flag on and hotelInfoDoc2 null, the primary description is returned.
        HotelInfoDoc doc = hotelDoc.hotelInfoDoc;
        if (isAlterModeForPartner)
            if (hotelDoc.hotelInfoDoc2!= null)
                doc = hotelDoc.hotelInfoDoc2;

        return doc.hotelInfo.getDescription();

    }

    public String getHotelImage()
    {
        String hImage = hotelDoc.hotelImage;
        if (isAlterModeForPartner)
            if (hotelDoc.hotelImage2 != null)
                hImage = hotelDoc.hotelImage2;
        return hImage;
    }

    @Override
    public LatLng getHotelLocation() {

        Map<String, Poi> pois = hotelDoc.pois;
        if (isAlterModeForPartner)
            if (hotelDoc.pois2!= null)
                pois = hotelDoc.pois2;

            // Despite its indentation, this check runs whether or not the flag is set; a missing
            // "poi" entry or a null location yields a new LatLng instead of null.
            if (pois.get("poi")!=null)
                if (pois.get("poi").getLocation()!=null)
                    return pois.get("poi").getLocation();

        return new LatLng();
    }

    @Override
    public String[] getImages()
    {
        // Images and logo are the same array.
        return getLogo();
    }

    @Override
    public String[] getLogo() {

        HotelInfoDoc doc = hotelDoc.hotelInfoDoc;
        if (isAlterModeForPartner)
            if (hotelDoc.hotelInfoDoc2!= null)
                doc = hotelDoc.hotelInfoDoc2;

        int logoCount;
        String[] logo = null;

        // A null logo list gives null; otherwise the result always has 3 slots, and any slot that
        // no entry matched stays null.
        if (doc.logo==null)
            return null;
        logoCount = doc.logo.length;
        // slots: 0 = mobile/default, 1 = thumb, 2 = tablet
        logo = new String[3];

        // Later entries overwrite earlier ones in the same slot, and the mobile check comes first.
        // Example: ["a-thumb.png", "a.png", "a-mobile.png"] puts a-thumb.png in slot 1, then a.png
        // in slot 0, and a-mobile.png then replaces it.
        for (int i=0; i< logoCount; ++i)
        {


            if (doc.logo[i].toString().contains("-mobile"))
                logo[0] =doc.logo[i].toString();
            else if (doc.logo[i].toString().contains("-tablet"))
                logo[2] =doc.logo[i].toString();
            else if (doc.logo[i].toString().contains("-thumb"))
                logo[1] =doc.logo[i].toString();
            else
                logo[0] =doc.logo[i].toString();



        }
        return  logo;
    }


    @Override
    public Map<String, int[]> getLogoDimensions() {
        Map<String, int[]> logoDims;
        HotelInfoDoc doc = hotelDoc.hotelInfoDoc;
        if (isAlterModeForPartner)
            if (hotelDoc.hotelInfoDoc2!= null)
                doc = hotelDoc.hotelInfoDoc2;

        // Null here only when the primary doc is null and the alternate was not chosen.
        if (doc != null){
            logoDims = doc.logoDimensions;
            return logoDims;
        }else
            return null;
    }

    @Override
    public String getName() {
        if (isAlterModeForPartner)
            if (hotelDoc.hotelInfoDoc2!= null)
                return hotelDoc.hotelInfoDoc2.name;

        return hotelDoc.hotelInfoDoc.name;
    }

    @Override
    public Map<String, com.cyrotia.mtg.model.hotel.Node> getNodes() {
        return hotelDoc.nodes;
    }

    @Override
    public String getRootPageCustomNodeId() {

        // The custom node ids come from the primary doc only, even in alter mode.
        if (hotelDoc.hotelInfoDoc!=null)
            return hotelDoc.hotelInfoDoc.rootPageCustomNodeId;
        else return null;
    }

    @Override
    public String getStartPageCustomNodeId() {

        if (hotelDoc.hotelInfoDoc!=null)
            return hotelDoc.hotelInfoDoc.startPageCustomNodeId;
        else return null;
    }

    @Override
    public List<Question> getUserProfileQuestions() {

        // The primary doc is used without a null check, whatever the flag says; isPushEnabled does
        // the same.
        return hotelDoc.hotelInfoDoc.hotelInfo.userProfileQuestions;
    }

    @Override
    public boolean isPushEnabled() {

        return hotelDoc.hotelInfoDoc.pushEnabled;
    }

    @Override
    public void setBackground(String[] background) {
        super.setBackground(background);

    }

    @Override
    public void setDescription(String description) {

        hotelDoc.hotelInfoDoc.hotelInfo.setDescription(description);
    }

    @Override
    public void setHotelLocation(LatLng hotelLocation) {

        // This always writes to the primary POI map and needs a "poi" entry to exist; in alter
        // mode getHotelLocation may read pois2 instead.
        hotelDoc.pois.get("poi").setLocation(hotelLocation);
    }

    @Override
    public void setImages(String[] images){
        setLogo(images);
    }

    @Override
    public void setLogo(String[] logo) {

        // Only the primary doc changes, so in alter mode getLogo may keep returning the
        // alternate's logos.
        hotelDoc.hotelInfoDoc.logo = logo;
    }

    @Override
    public void setName(String name) {

        hotelDoc.hotelInfoDoc.name = name;
    }

    @Override
    public void setNodes(Map<String, com.cyrotia.mtg.model.hotel.Node> nodes) {
        hotelDoc.nodes = nodes;
    }

    @Override
    public void setRootNodeId(String rootNodeId) {

        super.setRootNodeId(rootNodeId);
    }

    @Override
    public void setRootPageCustomNodeId(String rootPageCustomNodeId) {

        super.setRootPageCustomNodeId(rootPageCustomNodeId);
    }

    @Override
    public void setStartPageCustomNodeId(String startPageCustomNodeId) {
        super.setStartPageCustomNodeId(startPageCustomNodeId);
    }

}
