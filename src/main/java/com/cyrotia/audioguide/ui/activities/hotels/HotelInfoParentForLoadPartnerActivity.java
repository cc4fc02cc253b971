/*
 * Redeems a hotel QR code and switches the app to the hotel and destination it names. scanQr and
 * scanQrWithExtra wrap the code in QRData and start a QrValidateTask under the tag "scan" via the
 * inherited startTask. applyQrResponse takes a validated response and rewrites the stored
 * destination, partner and hotel preferences, resets cached AppData and picks the first and second
 * download partners. It then starts background chat and Firebase context work, and finally
 * finishes this task's activities and opens HotelInfoHotelAndCityEnterActivity.
 * AnonymousRegisterTask posts to the anonymous registration endpoint and returns the token
 * response.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatRunnable;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import logging.Logger2;

import java.util.Map;
import java.util.Random;

public class HotelInfoParentForLoadPartnerActivity extends TaskFragmentActivity<Object, Void, ResponseHolder<Object>> {

    public static final int NO_RESULT_CODE = 0;

    /**
     * Expects params[0] to be an Object[] holding the request body at index 0 and a String at
     * index 1; the string is attached to the returned token as auxiliary data.
     */
    public static final class AnonymousRegisterTask extends AGAsyncTask {

        @SuppressWarnings("unchecked")
        @Override
        public final Object doInBackground(Object... params) {
            ResponseHolder<TokenHolder> holder =  HttpRequestHelper.
                    sendHttpRequest("https://service.example/rest/auth/registerAnonym",
                            ((Object[])params[0])[0], TokenHolder.class);
            if (holder != null) {
                try {
                    if (holder.getResponse() != null) {
                        ((TokenHolder)holder.getResponse()).setAuxiliaryData((String)((Object[])params[0])[1]);
                    }
                } catch (Exception e) {
                    // the auxiliary data is optional
                }
            }
            // Returns the holder even when attaching the extra data failed, and null when the
            // helper returned no holder.
            return holder;
        }

    }

    public static final class QrValidateTask extends AGAsyncTask {

        @SuppressWarnings("unchecked")
        @Override
        public final Object doInBackground(Object... params) {
            // The token kept in HotelInfoPreferences is set on HttpRequestHelper before the
            // request is sent; params[0] is the QRData built by the scan methods.
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.
                    sendHttpRequest("https://service.example/rest/qrresolver/validateWithConfirmation",
                            params[0], QRResponseDataHolder.class);
        }

    }

    /**
     * Produces ten lowercase letters: nextFloat is in [0,1), so scaling by 26 and adding 'a' gives
     * 'a' to 'z', e.g. 0.5 gives 'a' + 13 = 'n'. Here it only names the HandlerThread.
     */
    public static String generateRandomId()
    {
        Random rd = new Random();

        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i<10; i++) {
            char c = (char)('a' + (rd.nextFloat() * ('z' - 'a' + 1)));
            sb.append(c);
        }

        String tempId = sb.toString();
        return tempId;
    }

    public final void applyQrResponse(QRResponseDataHolder body) {
        // Answered questions from the response go into the local database; a failure there is
        // logged and the rest of the switch still runs.
        try {
            if (body.getQuestionAnswers() != null) {
                for (Question q : body.getQuestionAnswers()) {
                    QuestionsHelper.addQuestionToLocalDb(q);
                }
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoParentForLoadPartnerActivity", "Exception!!!", e);
        }

        String destName = body.getDestinationName();
        String order = body.getDestinationLanguage().toString();
        String destPassword = body.getDestinationPassword();
        String imgUrl = body.getDestinationImage();
        String stayId = body.getUserStayId();
        String cityLang = AppPreferences.instance.getCurrentLanguage();
        Map<String,String> citiesDataCommon = AppPreferences.instance.getJsonMap("citiesData");
        Map<String,String> citiesData = citiesDataCommon;
        String destIds = body.getDestinationId();
        // Stored records are "@@"-separated fields.
        String destInfo = destName+"@@"+order+"@@"+destPassword+"@@"+imgUrl+"@@"+stayId+"@@" + cityLang;
        // Keyed by destination id, so rescanning the same destination replaces its stored record.
        citiesData.put(destIds,destInfo);
        AppPreferences.instance.putJsonMap(citiesData,"citiesData");
        AppPreferences.instance.setStayId(body.getUserStayId());
        String prevHotelId = null;
        if (AppPreferences.instance.getHotelId() != null) {
            prevHotelId = new String(AppPreferences.instance.getHotelId());
        }
        // The previous destination is captured before it is cleared, because the fallback
        // first-partner rule below applies only when no destination was set before.
        String prevDestinationId = null;
        if (!AppPreferences.instance.getDestinationId().isEmpty()) {
            prevDestinationId = AppPreferences.instance.getDestinationId();
        }
        // The current destination and the cached AppData state are cleared before the new ids are
        // written, dropping what was held for the old destination.
        AppPreferences.instance.clearDestinationId();
        AppData.getInstance().setContainer(null);
        AppData.getInstance().setDestination(null);
        AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
        AppData.getInstance().setMapOfNodeFilters(null);
        AppData.getInstance().setMapFilter(null);
        AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0L);
        AppData.getInstance().setTimeOfLastCycle(0L);
        AppData.getInstance().setCurrentSubdestinationId(null);
        AppPreferences.instance.setLastPageId(null);
        AppData.getInstance().clearAppDataUpdateHandler();
        AppData.getInstance().stopAppDataUpdate();
        AppPreferences.instance.setDestinationId(body.getDestinationId());
        AppData.cachingFinished = false;
        AppData.clearFilter();
        AppPreferences.instance.setRealDestinationName(body.getDestinationName());
        AppPreferences.instance.setDestinationLanguage(body.getDestinationLanguage().toString());
        AppPreferences.instance.setDestinationPassword(body.getDestinationPassword());
        AppPreferences.instance.setDestinationImage(body.getDestinationImage());
        AppPreferences.instance.setHotelId(body.getHotelId());
        // A failure to enqueue the hotel system message subscription is swallowed so the switch
        // continues.
        try {
            FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
        } catch (Exception ex) {
            ex.toString();
        }
        AppPreferences.instance.setHotelLanguage(body.getHotelLanguage().toString());
        AppPreferences.instance.setHotelPassword(body.getHotelPassword());
        AppPreferences.instance.setHotelName(body.getHotelName());
        AppPreferences.instance.setHotelImage(body.getHotelImage());
        AppPreferences.instance.setHotelCityId(body.getHotelDestinationId());
        Map<String, String> mapPartnersData;
        // Read before this hotel is added below, so it reflects only partners stored before this
        // scan.
        boolean isPartnersPresent = !(AppPreferences.instance.getJsonMap("partnersData")).isEmpty();
        AGActionBarActivity.collectPartnersData(body);
        // Builds nine "@@"-separated fields: hotel name, hotel language, hotel password, hotel
        // image, save time in ms, destination id, app language, start-page view type and
        // start-page image size.
        String strPartner = body.getHotelName()+"@@"+body.getHotelLanguage().
                toString()+"@@"+body.getHotelPassword()+"@@"+body.getHotelImage()+
                "@@"+System.currentTimeMillis()+"@@"+body.getDestinationId() +
                "@@"+AppPreferences.instance.getCurrentLanguage() +
                "@@" + body.getHotelStartpageViewType() + "@@" +
                body.getHotelStartpageImageSize();
        mapPartnersData = AppPreferences.instance.getJsonMap("partnersData");
        mapPartnersData.put(body.getHotelId(),strPartner);
        Map<String, String> removedPartners = AppPreferences.instance.getJsonMap(
                "removedPartners");
        // A rescanned hotel is taken off the removedPartners map, and both maps are written back.
        removedPartners.remove(body.getHotelId());
        AppPreferences.instance.putJsonMap(removedPartners, "removedPartners");
        AppPreferences.instance.putJsonMap(mapPartnersData,
                "partnersData");
        if (prevHotelId != null) {
            prevHotelId.equals(body.getHotelId());
        }
        String firstHotelId = body.getFirstHotelId();
        // Chooses the first download partner. This branch runs when a first partner is already
        // stored and the response names none or the same one. An empty response value turns the
        // stored one into "noFDPForever", and this hotel becomes the second partner unless it
        // equals the stored first.
        if (AppPreferences.instance.getFirstDownloadPartner() != null && (firstHotelId == null ||
                firstHotelId.isEmpty() ||
                firstHotelId.equals(AppPreferences.instance.getFirstDownloadPartner()))) {
            if (!AppPreferences.instance.getFirstDownloadPartner().
                    equals("noFDPForever") && (firstHotelId == null || firstHotelId
                    .isEmpty())) {
                AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
            }
            if (body.getHotelId() != null && !body.getHotelId().isEmpty()) {
                if (!body.getHotelId().equals(AppPreferences.instance.
                        getFirstDownloadPartner())) {
                    AppPreferences.instance.setSecondDownloadPartner(body.getHotelId());
                }
            }
        } else {
            // Otherwise (nothing stored, or the response names a different first hotel), complete
            // first-hotel data in the response decides. Without that data, this hotel becomes
            // first only when no partners and no destination were stored before, and
            // "noFDPForever" is stored in every other case.
            String firstHotelName = body.getFirstHotelName();
            String firstHotelImage = body.getFirstHotelImage();
            String firstHotelDestID = body.getFirstHotelDestinationId();
            String firstHotelLang = body.getFirstHotelLanguage();
            String hotelInfoViewType = body.getFirstHotelStartpageViewType();
            if (firstHotelId != null && !firstHotelId.isEmpty() && firstHotelName != null &&
                    !firstHotelName.isEmpty() && firstHotelImage != null && !firstHotelImage.
                    isEmpty() && firstHotelLang != null && !firstHotelLang.isEmpty() &&
                    firstHotelDestID != null && !firstHotelDestID.isEmpty()) {
                // A different first hotel becomes first and this hotel second, with the first
                // hotel's record added if missing; a matching one makes this hotel first. With an
                // empty hotel id, nothing is stored.
                if (body.getHotelId() == null || body.getHotelId().isEmpty() || !firstHotelId.
                        equals(body.getHotelId())) {
                    if (body.getHotelId() != null && !body.getHotelId().isEmpty()) {
                        String firstPartnerInfo = mapPartnersData.get(firstHotelId);
                        if (firstPartnerInfo == null) {
                            // The built record has eight fields, with no image size and a fixed
                            // string in the password slot; an existing record for that hotel is
                            // kept as is.
                            firstPartnerInfo = firstHotelName+"@@"+firstHotelLang+"@@"+
                                    "0123456789"+"@@"+firstHotelImage+"@@"+
                                            System.currentTimeMillis()+"@@"+
                                            firstHotelDestID+"@@"+
                                            AppPreferences.instance.getCurrentLanguage() +
                                            "@@" + hotelInfoViewType;
                            mapPartnersData.put(firstHotelId,firstPartnerInfo);
                            Map<String, String> removedPartnersASFIKA = AppPreferences.
                                    instance.getJsonMap("removedPartners");
                            removedPartnersASFIKA.remove(firstHotelId);
                            AppPreferences.instance.putJsonMap(removedPartnersASFIKA,
                                    "removedPartners");
                            AppPreferences.instance.putJsonMap(mapPartnersData,
                                    "partnersData");
                        }
                        AppPreferences.instance.setFirstDownloadPartner(firstHotelId);
                        AppPreferences.instance.setSecondDownloadPartner(body.
                                getHotelId());
                        // The gallery font and gradient colors are stored only when the response
                        // supplies them; the same variable is reused for both.
                        String tempFontColor = body.getFirstHotelGalleryFontColor();
                        if (tempFontColor != null)
                            AppPreferences.instance.setFirstDownloadPartnerFontColor(
                                    tempFontColor);
                        tempFontColor = body.getFirstHotelGradientBGColor();
                        if (tempFontColor != null)
                            AppPreferences.instance.setFirstDownloadPartnerBgColor(
                                    tempFontColor);
                    }
                } else {
                    AppPreferences.instance.setFirstDownloadPartner(body.getHotelId());
                }
            } else if (body.getHotelId() != null && !body.getHotelId().isEmpty() &&
                    (!isPartnersPresent && prevDestinationId == null)) {
                AppPreferences.instance.setFirstDownloadPartner(body.getHotelId());
            } else {
                AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
            }
        }
        AppPreferences.instance.
                setObbUriPathString("https://service.example/static/mtg/output//"+body.
                        getHotelId()+"/");
        // Marks the container as not updated and drops the hotel info of any container still
        // present.
        AppData.getInstance().setWasContainerUpdated(false);
        if (AppData.getInstance().getContainer() != null) {
            AppData.getInstance().getContainer().hotelInfo = null;
        }
        // ChatRunnable runs on its own started HandlerThread, which is also passed to it.
        String tempId = generateRandomId();
        HandlerThread handlerThread = new HandlerThread(tempId);
        handlerThread.start();
        Handler handler2 = new Handler(handlerThread.getLooper());
        handler2.post(new
                ChatRunnable(handlerThread,3));
        // contextStatus is set to 1 just before partner context values are requested.
        FirebaseService.contextStatus.set(1);
        FirebaseService.requestPartnerContextValues();
        AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());
        Intent it = new Intent(HotelInfoParentForLoadPartnerActivity.this,
                HotelInfoHotelAndCityEnterActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("startGetFullCouchJson", true);
        b.putBoolean("hotelContentAutoStart", true);
        it.putExtras(b);
        // finishAffinity closes this task's activities, including this one, so back from the entry
        // screen does not return to the scan flow; the explicit finish() follows it.
        finishAffinity();
        startActivity(it);
        HotelInfoParentForLoadPartnerActivity.this.finish();
    }

    /**
     * Sends the same request as scanQr, with an extra value carried in the QRData; both run under
     * the task tag "scan".
     */
    public final void scanQrWithExtra(String qrString, String extra) {
        QRData data = new QRData(qrString, extra);
        startTask(new QrValidateTask(), data, "scan");
    }

    public final void scanQr(String qrString) {
        QRData data = new QRData(qrString);
        startTask(new QrValidateTask(), data, "scan");
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
