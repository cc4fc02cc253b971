/*
 * Bundles several callback roles into one class, with the int kind choosing behaviour and the
 * shared target cast to whatever each role needs. As an ActivityResultCallback it handles a
 * finished video capture (kind 0), the return to FastMapActivity (kind 1) or a chat photo from the
 * camera (any other kind). As a Play Core success listener it decides on an in-app update from the
 * store's availability and a server status flag. The commons-lang3 methods treat target as a
 * FailableCallable, FailablePredicate or Type, so one instance only serves the role its target
 * fits.
 */
package app.callbacks;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.goterl.lazysodium.LazySodium;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.VideoTakenReceiver;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;
import com.cyrotia.audioguide.ui.activities.chat.LoadImagePathRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;
import functions.FailablePredicates;
import logging.Logger2;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.commons.lang3.reflect.Typed;

public final class MultiCallback implements ActivityResultCallback, OnSuccessListener, Functions.FailableSupplier, FailablePredicate, Typed {
    /**
     * An activity, FailableCallable, FailablePredicate or Type, depending on use; every method
     * casts it without checking.
     */
    public final Object target;
    /**
     * onActivityResult uses 0, 1 or other; onSuccess uses 3 or other; the commons-lang3 methods
     * ignore it.
     */
    public final int kind;

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0: {
                AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                LazySodium lazySodiumAndroid = AGActionBarActivity.lazySodium;
                Objects.requireNonNull(aGActionBarActivity);
                try {
                    // Any result other than RESULT_OK (-1), such as cancel, returns quietly; the
                    // finally block still clears videoCaptureActive.
                    if (activityResult.getResultCode() != -1) {
                        return;
                    }
                    Uri uri = aGActionBarActivity.videoUri;
                    // Without a videoUri there is nothing to notify, so a Comment with id "error"
                    // becomes AppData's just-made comment and the save-failed toast is shown.
                    if (uri == null) {
                        Comment comment = new Comment();
                        comment.setId("error");
                        AppData.getInstance().setJustMadeComment(comment);
                        AGActionBarActivity.showToast(aGActionBarActivity.getString(R.string.save_comment_failed));
                        return;
                    }
                    try {
                        // Observers of this Uri are told its content changed before
                        // VideoTakenReceiver handles the video.
                        aGActionBarActivity.getContentResolver().notifyChange(uri, null);
                        new VideoTakenReceiver().onVideoTaken(uri);
                    } catch (Exception e) {
                        // if reporting the failure fails, it is reported once more
                        try {
                            // Same "error" marker as the null-Uri case, but with the generic toast
                            // and the exception logged.
                            Comment comment = new Comment();
                            comment.setId("error");
                            AppData.getInstance().setJustMadeComment(comment);
                            AGActionBarActivity.showToast(aGActionBarActivity.getResources().getString(R.string.something_went_wrong));
                            Logger2.logException("AGActionBarActivity", "Exception!!!", e);
                        } catch (Exception e2) {
                            Comment comment = new Comment();
                            comment.setId("error");
                            AppData.getInstance().setJustMadeComment(comment);
                            AGActionBarActivity.showToast(aGActionBarActivity.getResources().getString(R.string.something_went_wrong));
                            Logger2.logException("AGActionBarActivity", "Exception!!!", e2);
                        }
                    }
                } catch (Exception e) {
                    Logger2.logException("AGActionBarActivity", "Exception!!!", e);
                } finally {
                    // Static flag cleared on every exit, the early returns included, so it never
                    // stays set after a result arrives.
                    AGActionBarActivity.videoCaptureActive = false;
                }
                return;
            }
            case 1: {
                FastMapActivity fastMapActivity = (FastMapActivity) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                Objects.requireNonNull(fastMapActivity);
                try {
                    // initViews runs at once when location is off or the GPS popup preference
                    // exists; only with location on and the popup never shown does
                    // requestGpsPermission run instead.
                    if (!AppState.instance.isLocationEnabled() || AppPreferences.instance.getStringPreference("gps_popup_shown") != null) {
                        fastMapActivity.initViews(fastMapActivity.savedBundle);
                    } else {
                        fastMapActivity.requestGpsPermission(fastMapActivity.savedBundle);
                    }
                } catch (Exception e) {
                    Logger2.logException("FastMapActivity", "Exception!!!", e);
                    // If those checks throw, the views are still built from the stored Bundle.
                    fastMapActivity.initViews(fastMapActivity.savedBundle);
                }
                return;
            }
            default: {
                CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                String str = CustomHolderMessagesActivity.currentRandomString;
                Objects.requireNonNull(customHolderMessagesActivity);
                if (activityResult.getResultCode() == -1) {
                    // currentRandomString is the base name of the image under CHAT_DIRECTORY; when
                    // null, no path can be built and only a generic error toast appears.
                    if (CustomHolderMessagesActivity.currentRandomString != null) {
                        try {
                            String name = CustomHolderMessagesActivity.currentRandomString;
                            // For example, the name "abc" gives CHAT_DIRECTORY +
                            // "/abc-original.jpg".
                            String path = ChatHistoryActivity.CHAT_DIRECTORY + File.separator + name + "-original.jpg";
                            // The thread is named after the file; LoadImagePathRunnable gets the
                            // path, the thread and that name.
                            HandlerThread handlerThread = new HandlerThread(name);
                            handlerThread.start();
                            new Handler(handlerThread.getLooper()).post(new LoadImagePathRunnable(customHolderMessagesActivity, path, handlerThread, name));
                        } catch (Exception e) {
                            AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.something_went_wrong));
                            Logger2.logException("CustomHolderMessagesActivity", "Exception!!!", e);
                        }
                    } else {
                        AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.something_went_wrong));
                    }
                } else {
                    AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.bad_result));
                }
                // Cleared on every path of this branch, whether the load was posted, failed or the
                // result was not OK.
                customHolderMessagesActivity.needsRefresh = false;
                return;
            }
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // Kind 3 builds a report of the update check and posts it through
        // AGActionBarActivity.postJson; any other kind runs the check for
        // HotelInfoServicesActivity.
        if (this.kind == 3) {
            HotelInfoHotelAndCityEnterActivity hotelInfoHotelAndCityEnterActivity = (HotelInfoHotelAndCityEnterActivity) this.target;
            AppUpdateInfo appUpdateInfo2 = (AppUpdateInfo) obj;
            boolean couchJsonReady = HotelInfoHotelAndCityEnterActivity.couchJsonReady;
            Objects.requireNonNull(hotelInfoHotelAndCityEnterActivity);
            try {
                // The installed version code feeds both the report and the server status key.
                int versionCode = hotelInfoHotelAndCityEnterActivity.getPackageManager().getPackageInfo(hotelInfoHotelAndCityEnterActivity.getPackageName(), 0).versionCode;
                HashMap<String, String> map = new HashMap<>();
                map.put("appUpdateInfo.updateAvailability()", String.valueOf(appUpdateInfo2.updateAvailability()));
                map.put("versionCode", String.valueOf(versionCode));
                // 2 is Play Core's UPDATE_AVAILABLE; for any other value only availability and
                // versionCode are reported.
                if (appUpdateInfo2.updateAvailability() == 2) {
                    // Key is packageName_versionCode: a package "com.x.app" at version 57 gives
                    // "com.x.app_57".
                    String str = hotelInfoHotelAndCityEnterActivity.getPackageName() + "_" + versionCode;
                    ResponseData sendGetRequest = HttpRequestHelper.sendGetRequest("https://tourapp.example/rest/site/androidUpdateStatus/" + str);
                    // A non-200 response starts no update, but its code is still reported below.
                    if (sendGetRequest.getCode() == 200) {
                        // A missing "appupdatestatus" makes requireNonNull throw, which the outer
                        // catch logs and reports as ExceptionOnSuccess.
                        Object updateStatus = sendGetRequest.getBody().get("appupdatestatus");
                        Objects.requireNonNull(updateStatus);
                        // Status "1" starts the flexible flow (update type 0) when allowed, status
                        // "2" the immediate flow (type 1); any other status, or a disallowed type,
                        // starts nothing.
                        if (updateStatus.equals("1")) {
                            if (appUpdateInfo2.isUpdateTypeAllowed(0)) {
                                // updateMode records 1 for the flexible flow and 2 for the
                                // immediate flow, and is reported below as "updateType".
                                hotelInfoHotelAndCityEnterActivity.updateMode = 1;
                                // The install-state listener is registered before the flow starts
                                // so it sees the flow's state changes; if starting fails it is
                                // unregistered again.
                                hotelInfoHotelAndCityEnterActivity.appUpdateManager.registerListener(hotelInfoHotelAndCityEnterActivity.cityDownloadHelper);
                                try {
                                    // Request code 1001 marks the flexible flow, 1002 the
                                    // immediate one below.
                                    hotelInfoHotelAndCityEnterActivity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo2, 0, hotelInfoHotelAndCityEnterActivity, 1001);
                                } catch (Exception e2) {
                                    Logger2.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e2);
                                    hotelInfoHotelAndCityEnterActivity.unregisterInstallStateUpdListener();
                                }
                            }
                        } else {
                            Object updateStatus2 = sendGetRequest.getBody().get("appupdatestatus");
                            Objects.requireNonNull(updateStatus2);
                            if (updateStatus2.equals("2") && appUpdateInfo2.isUpdateTypeAllowed(1)) {
                                hotelInfoHotelAndCityEnterActivity.updateMode = 2;
                                hotelInfoHotelAndCityEnterActivity.appUpdateManager.registerListener(hotelInfoHotelAndCityEnterActivity.cityDownloadHelper);
                                // Unlike the flexible path, a failure here has no inner catch; it
                                // reaches the outer catch, which unregisters the listener and
                                // posts the exception message.
                                hotelInfoHotelAndCityEnterActivity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo2, 1, hotelInfoHotelAndCityEnterActivity, 1002);
                            }
                        }
                    }
                    // String.valueOf gives "null" for an absent status on a non-200 response;
                    // updateMode keeps whatever value it had if no flow started.
                    map.put("ResponseCode", String.valueOf(sendGetRequest.getCode()));
                    map.put("appupdatestatus", String.valueOf(sendGetRequest.getBody().get("appupdatestatus")));
                    map.put("updateType", String.valueOf(hotelInfoHotelAndCityEnterActivity.updateMode));
                }
                // Posted whenever no exception occurs, including when no update is available.
                AGActionBarActivity.postJson(map);
            } catch (Exception e3) {
                Logger2.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e3);
                // Runs on any failure in the check, whether or not a listener was registered.
                hotelInfoHotelAndCityEnterActivity.unregisterInstallStateUpdListener();
                HashMap<String, String> hashMap2 = new HashMap<>();
                // getMessage may be null, and then null is the stored value.
                hashMap2.put("ExceptionOnSuccess:appUpdateInfo", e3.getMessage());
                AGActionBarActivity.postJson(hashMap2);
            }
        } else {
            HotelInfoServicesActivity hotelInfoServicesActivity = (HotelInfoServicesActivity) this.target;
            AppUpdateInfo appUpdateInfo3 = (AppUpdateInfo) obj;
            HotelInfoServicesActivity.LocationState locationState = HotelInfoServicesActivity.locationState;
            Objects.requireNonNull(hotelInfoServicesActivity);
            try {
                // Same decision as above, with the same updateMode and no
                // report posted.
                if (appUpdateInfo3.updateAvailability() == 2) {
                    int versionCode = hotelInfoServicesActivity.getPackageManager().getPackageInfo(hotelInfoServicesActivity.getPackageName(), 0).versionCode;
                    String str2 = hotelInfoServicesActivity.getPackageName() + "_" + versionCode;
                    ResponseData sendGetRequest2 = HttpRequestHelper.sendGetRequest("https://tourapp.example/rest/site/androidUpdateStatus/" + str2);
                    if (sendGetRequest2.getCode() == 200) {
                        Object updateStatus = sendGetRequest2.getBody().get("appupdatestatus");
                        Objects.requireNonNull(updateStatus);
                        if (updateStatus.equals("1")) {
                            if (appUpdateInfo3.isUpdateTypeAllowed(0)) {
                                hotelInfoServicesActivity.updateMode = 1;
                                // Registers installStateListener, where kind 3 uses
                                // cityDownloadHelper.
                                hotelInfoServicesActivity.appUpdateManager.registerListener(hotelInfoServicesActivity.installStateListener);
                                try {
                                    hotelInfoServicesActivity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo3, 0, hotelInfoServicesActivity, 1001);
                                } catch (Exception e4) {
                                    Logger2.logException("HotelInfoServicesActivity", "Exception!!!", e4);
                                    hotelInfoServicesActivity.unregisterInstallStateUpdListener();
                                }
                            }
                        } else {
                            Object updateStatus2 = sendGetRequest2.getBody().get("appupdatestatus");
                            Objects.requireNonNull(updateStatus2);
                            if (updateStatus2.equals("2") && appUpdateInfo3.isUpdateTypeAllowed(1)) {
                                hotelInfoServicesActivity.updateMode = 2;
                                hotelInfoServicesActivity.appUpdateManager.registerListener(hotelInfoServicesActivity.installStateListener);
                                // As in kind 3, a failure starting the immediate flow goes to the
                                // outer catch.
                                hotelInfoServicesActivity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo3, 1, hotelInfoServicesActivity, 1002);
                            }
                        }
                    }
                }
            } catch (Exception e5) {
                Logger2.logException("HotelInfoServicesActivity", "Exception!!!", e5);
                // Failures here are logged and the listener unregistered; nothing is posted.
                hotelInfoServicesActivity.unregisterInstallStateUpdListener();
            }
        }
    }

    /**
     * The constructor only stores; a wrong target type shows up later as a ClassCastException in
     * the method that casts it.
     */
    public MultiCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }


    /**
     * and, negate and or pass this instance to FailablePredicates, so the predicates they return
     * reach test below.
     */
    @Override
    public final FailablePredicate and(FailablePredicate failablePredicate) {
        return FailablePredicates.and(this, failablePredicate);
    }

    @Override
    public final Object get() {
        try {
            // Delegates to target as a FailableCallable; any checked exception passes through
            // sneakyThrow unchanged, so callers get it without a throws clause.
            return ((Functions.FailableCallable) this.target).call();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Type getType() {
        // A target that is not a Type throws ClassCastException.
        return (Type) this.target;
    }


    @Override
    public final FailablePredicate negate() {
        return FailablePredicates.negate(this);
    }


    @Override
    public final FailablePredicate or(FailablePredicate failablePredicate) {
        return FailablePredicates.or(this, failablePredicate);
    }

    @Override
    public final boolean test(Object obj) {
        try {
            // target is the real predicate; it and obj go to FailablePredicates.evaluate, and any
            // throwable passes through sneakyThrow.
            return FailablePredicates.evaluate((FailablePredicate) this.target, obj);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(th), and the
        // method never returns.
        throw (T) thrown;
    }
}
