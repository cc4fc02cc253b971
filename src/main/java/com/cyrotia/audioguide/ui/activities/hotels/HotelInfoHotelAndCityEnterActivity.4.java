package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;
import app.callbacks.MapShowListener;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.dialog.AlertDialogBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import app.settings.AppPreferences;
import app.state.AppState;
import utils.Strings;

public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity
    implements ViewSwitcher.ViewFactory, MapShowListener
{
    public static boolean contentReady = true;
    public static String startPageCaption;
    public LinearLayout headerLayout;
    public ImageSwitcher secondImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public FrameLayout containerFrame;
    public HotelInfoListAdapter listAdapter;
    public Animation fadeAnimation;
    public boolean docLoad = false;
    public int slideCounter = 0;
    public boolean partnerDownloaded = false;

    /**
     * Offers to download the offline content of the current city and/or hotel.
     * Returns true when the dialog was shown.
     */
    public final boolean showDownloadDialog(Map<String, String> cityModes, Map<String, String> hotelModes) {
        // The flag is stored as the string "true", so any other stored value, or none, still lets
        // the dialog show.
        if ("true".equals(AppPreferences.instance.getString("hideDownloadDialog"))) {
            return false;
        }
        // cityOnline is true when the city has no entry in cityModes or its entry is "online",
        // meaning no offline copy has been started. It is false when the map or the city id is
        // missing, so nothing is offered for the city then.
        boolean cityOnline;
        if (cityModes != null) {
            String cityId = AppPreferences.instance.getDestinationId();
            if (cityId != null) {
                if (cityModes.get(cityId) != null) {
                    String mode = cityModes.get(cityId);
                    if (!mode.equals("online")) {
                        cityOnline = false;
                    } else {
                        cityOnline = true;
                    }
                } else {
                    cityOnline = true;
                }
            } else {
                cityOnline = false;
            }
        } else {
            cityOnline = false;
        }
        boolean hotelOnline;
        // Same rule as for the city: a missing entry counts as online, and a missing map or hotel
        // id counts as not online.
        if (hotelModes != null) {
            String hotelId = AppPreferences.instance.getHotelId();
            if (hotelId != null) {
                String mode = hotelModes.get(hotelId);
                if (mode == null || mode.equals("online")) {
                    hotelOnline = true;
                } else {
                    hotelOnline = false;
                }
            } else {
                hotelOnline = false;
            }
        } else {
            hotelOnline = false;
        }
        // Neither the city nor the hotel is in online mode, so there is nothing to offer for
        // download.
        if (!cityOnline && !hotelOnline) {
            return false;
        }
        // This is a plain substring test on the stored id list. Any stored text containing the
        // current city id or hotel id suppresses the dialog for both.
        String askedIds = AppPreferences.instance.getString("noMoreAskingForTheseIds");
        if (askedIds != null) {
            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            String hotelId = AppPreferences.instance.getHotelId();
            if (cityId != null && askedIds.contains(cityId) || hotelId != null && askedIds.contains(hotelId)) {
                return false;
            }
        }
        AlertDialogBuilder builder = AlertDialogBuilder.Holder.INSTANCE;
        // Builds the single format argument for the dialog text. With both online it reads "<city
        // name>, <hotel name>". With only one, it is that name alone and has no separator.
        Object[] names = {new StringBuilder().append(cityOnline ? AppPreferences.instance.getDestinationName() : "")
                .append(cityOnline && hotelOnline ? ", " : "")
                .append(hotelOnline ? AppPreferences.instance.getHotelName() : "").toString()};
        Dialog dialog = builder.buildDialog(this, "", getString(R.string.download_dialog_text, names),
                getString(R.string.answer_yes),
                getString(R.string.answer_no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                // Both online: the free-space check covers city plus hotel together. City only:
                // the work is handed to loadOrRemoveCityOffline, which does its own check.
                // Otherwise only the hotel is checked.
                if (cityOnline && hotelOnline) {
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.isLoadingPending()) {
                                HotelInfoHotelAndCityEnterActivity.this.continueLoading();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            String cityId = AppPreferences.instance.getDestinationId();
                            // sizes below are in megabytes
                            int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                            // 200 MB is kept as the city size whenever the size lookup throws, for
                            // example when the city info is not found.
                            int cityMb = 200;
                            try {
                                cityMb = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            // 50 MB is kept as the hotel size whenever the hotel info or its size
                            // cannot be read.
                            int hotelMb = 50;
                            try {
                                hotelMb = (int) ((int) AppData.getInstance().getContainer().hotelInfo.getMediaSize()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            // With both fallbacks this is 200 + 50 = 250 MB. With 300 MB free,
                            // remainingMb is 50.
                            int neededMb = cityMb + hotelMb;
                            int remainingMb = freeMb - neededMb;
                            Dialog dialog;
                            // At least 20 MB must stay free after the download. Only then does the
                            // dialog get a "going on" button that starts the load.
                            if (remainingMb >= 20) {
                                String string = activity.getString(R.string.memory_check_result_ok,
                                        Integer.valueOf(neededMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                dialog = AlertDialogBuilder.Holder.INSTANCE.buildDialog(activity,
                                        activity.getString(R.string.memory_check),
                                        string, activity.getString(R.string.going_on),
                                        activity.getString(android.R.string.cancel), new CityAndHotelLoadListener(activity, cityId),
                                        (dialogInterface, button) -> dialogInterface.dismiss(),
                                        R.layout.alert_dialog_3);
                            } else {
                                String string;
                                AlertDialogBuilder dialogBuilder;
                                String title;
                                String cancelText;
                                DialogInterface.OnClickListener cancelListener;
                                // 0 to 19 MB left gives the no_ok_1 text, and a shortfall gives
                                // no_ok_2. Both are message-only dialogs with just a cancel
                                // button. For example, 260 free against 250 needed gives 10
                                // (no_ok_1), and 200 free gives -50 (no_ok_2).
                                if (remainingMb >= 0) {
                                    string = activity.getString(R.string.memory_check_result_no_ok_1,
                                            Integer.valueOf(neededMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                    dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                } else {
                                    string = activity.getString(R.string.memory_check_result_no_ok_2,
                                            Integer.valueOf(neededMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                    dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                }
                                dialog = dialogBuilder.buildMessageDialog(activity, title, string, cancelText, cancelListener);
                            }
                            // The memory dialog can only be closed through its buttons, not by a
                            // touch outside it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                } else if (cityOnline) {
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.isLoadingPending()) {
                                HotelInfoHotelAndCityEnterActivity.this.continueLoading();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            // The city button is passed as the view, as if the user had tapped it,
                            // so the regular city flow runs.
                            activity.loadOrRemoveCityOffline(activity.cityOfflineButton);
                        }
                    });
                } else {
                    HotelInfoHotelAndCityEnterActivity.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            if (activity.isLoadingPending()) {
                                HotelInfoHotelAndCityEnterActivity.this.continueLoading();
                            }
                        }

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                            // sizes below are in megabytes
                            int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                            int hotelMb = 50;
                            try {
                                hotelMb = (int) ((int) AppData.getInstance().getContainer().hotelInfo.getMediaSize()
                                        / 1.048576E06F);
                            } catch (Exception e1) {}
                            int remainingMb = freeMb - hotelMb;
                            Dialog dialog;
                            // Same 20 MB margin rule as in the combined check.
                            if (remainingMb >= 20) {
                                String string = activity.getString(R.string.memory_check_result_ok,
                                        Integer.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                dialog = AlertDialogBuilder.Holder.INSTANCE.buildDialog(activity,
                                        activity.getString(R.string.memory_check),
                                        string, activity.getString(R.string.going_on),
                                        activity.getString(android.R.string.cancel), new HotelLoadListener(activity),
                                        (dialogInterface, button) -> dialogInterface.dismiss(),
                                        R.layout.alert_dialog_3);
                            } else {
                                String string;
                                AlertDialogBuilder dialogBuilder;
                                String title;
                                String cancelText;
                                DialogInterface.OnClickListener cancelListener;
                                if (remainingMb >= 0) {
                                    string = activity.getString(R.string.memory_check_result_no_ok_1,
                                            Integer.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                    dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                } else {
                                    string = activity.getString(R.string.memory_check_result_no_ok_2,
                                            Integer.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                                    dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                                    title = activity.getString(R.string.memory_check);
                                    cancelText = activity.getString(android.R.string.cancel);
                                    cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                                }
                                dialog = dialogBuilder.buildMessageDialog(activity, title, string, cancelText, cancelListener);
                            }
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                // remember the current ids so the dialog is not offered again for them
                String ids = askedIds;
                if (ids == null) {
                    ids = "";
                }
                String cityId = AppPreferences.instance.getDestinationIdOrNull();
                String hotelId = AppPreferences.instance.getHotelId();
                if (cityId != null) {
                    ids = Strings.concat(ids, cityId, ";");
                }
                String newIds = hotelId != null ? Strings.concat(ids, hotelId, ";") : ids;
                AppPreferences.instance.putString("noMoreAskingForTheseIds", newIds);
                HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                // After declining, any load that was waiting on this dialog is resumed.
                if (activity.isLoadingPending()) {
                    HotelInfoHotelAndCityEnterActivity.this.continueLoading();
                }
            }
        }, R.layout.alert_dialog_checkbox);
        // Dismiss handling is set before show() so it is in place for every way the dialog closes.
        dialog.setOnDismissListener(new DialogDismissListener(dialog));
        dialog.show();
        return true;
    }

    /**
     * Entry point for the city offline button. Depending on the stored progress, it cancels a
     * running download, offers to delete finished content, or starts a new download.
     */
    public void loadOrRemoveCityOffline(View view) {
        if (isSessionTimeoutEnabled()) {
            long currentTimeMillis = System.currentTimeMillis();
            // The session counts as expired only when a pause time was recorded (greater than 0)
            // and more than 360000 ms (6 minutes) have passed since. The user is then sent back to
            // the start page and this activity is finished.
            if (AppPreferences.instance.getLastPauseTime() > 0L && currentTimeMillis - AppPreferences.instance.getLastPauseTime() > 360000L) {
                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                intent.setFlags(67108864);
                startActivity(intent);
                finish();
                return;
            }
        }
        // contentReady is static, so it is shared by every instance. While it is false, the button
        // only shows a toast.
        if (!contentReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }
        String cityId = AppPreferences.instance.getDestinationId();
        // Both progress-polling timers for this city are cancelled and removed, and so is its
        // cached percent, before the state is read. No timer keeps updating a download that is
        // about to be cancelled, deleted or restarted.
        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForMap2().get(cityId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForMap2().remove(cityId);
        }
        Timer timer1 = (Timer) AppData.getInstance().getCheckDlsTimer2().get(cityId);
        if (timer1 != null) {
            timer1.cancel();
            AppData.getInstance().getCheckDlsTimer2().remove(cityId);
        }
        AppData.getInstance().getCitiesTotalPercents().remove(cityId);
        Map<String, String> map = AppPreferences.instance.getStringMap("citiesViewMode");
        HashMap<String, String> modes = (HashMap) map;
        // download progress in percent, -1 when the city is in online mode
        int parseInt;
        if (modes.get(cityId) != null) {
            String mode = modes.get(cityId);
            if (!mode.equals("online")) {
                try {
                    String percent = modes.get(cityId);
                    parseInt = Integer.parseInt(percent);
                } catch (Exception e1) {
                    parseInt = -1;
                }
            } else {
                parseInt = -1;
            }
        } else {
            parseInt = -1;
        }
        // 0 to 99 means a download is in progress and gets cancelled. 100 or more means the
        // content is complete, and the user is asked before it is deleted.
        if (parseInt > -1) {
            if (parseInt < 100) {
                cancelCityLoading(view, cityId, map);
            } else {
                String string = getString(R.string.delete_content);
                Dialog dialog = AlertDialogBuilder.Holder.INSTANCE.buildDialog(this,
                        getString(R.string.delete_offline_content), string,
                        getString(R.string.going_on), getString(android.R.string.cancel),
                        new CityContentDeleteListener(this, view, cityId, map),
                        (dialogInterface, button) -> dialogInterface.dismiss(), R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else if (!AppState.isNetworkAvailable()) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        } else {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequestListener() {
                @Override
                public final void onPermissionsGranted() {
                    HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                    // sizes below are in megabytes
                    int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                    int cityMb = 200;
                    try {
                        cityMb = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1.048576E06F);
                    } catch (Exception e2) {}
                    int remainingMb = freeMb - cityMb;
                    Dialog dialog1;
                    // The same 20 MB margin applies. Only the ok case gets a button that starts
                    // CityLoadListener for this city and view.
                    if (remainingMb >= 20) {
                        String string1 = activity.getString(R.string.memory_check_result_ok,
                                Integer.valueOf(cityMb), androidx.appcompat.widget.v_2.e("", freeMb));
                        dialog1 = AlertDialogBuilder.Holder.INSTANCE.buildDialog(activity,
                                activity.getString(R.string.memory_check), string1,
                                activity.getString(R.string.going_on),
                                activity.getString(android.R.string.cancel), new CityLoadListener(activity, cityId, view),
                                (dialogInterface, button) -> dialogInterface.dismiss(),
                                R.layout.alert_dialog_3);
                    } else {
                        String string1;
                        AlertDialogBuilder dialogBuilder;
                        String title;
                        String cancelText;
                        DialogInterface.OnClickListener cancelListener;
                        if (remainingMb >= 0) {
                            string1 = activity.getString(R.string.memory_check_result_no_ok_1,
                                    Integer.valueOf(cityMb), androidx.appcompat.widget.v_2.e("", freeMb));
                            dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        } else {
                            string1 = activity.getString(R.string.memory_check_result_no_ok_2,
                                    Integer.valueOf(cityMb), androidx.appcompat.widget.v_2.e("", freeMb));
                            dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        }
                        dialog1 = dialogBuilder.buildMessageDialog(activity, title, string1, cancelText, cancelListener);
                    }
                    dialog1.setCanceledOnTouchOutside(false);
                    dialog1.show();
                }

                @Override
                public final void onPermissionsDenied() {}
            });
        }
    }

    /**
     * Entry point for the hotel (partner) offline button. It follows the same cancel, delete or
     * download rule as the city button, keyed by hotel id.
     */
    public void loadOrRemovePartnerOffline(View view) {
        if (isSessionTimeoutEnabled()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (AppPreferences.instance.getLastPauseTime() > 0L && currentTimeMillis - AppPreferences.instance.getLastPauseTime() > 360000L) {
                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                intent.setFlags(67108864);
                startActivity(intent);
                finish();
                return;
            }
        }
        String hotelId = AppPreferences.instance.getHotelId();
        // Without a hotel id there is nothing to act on. This returns silently, before the
        // contentReady toast.
        if (hotelId == null) {
            return;
        }
        if (!contentReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }
        // Only one polling timer exists for hotels. It and the cached percent are cleared before
        // the stored progress is read.
        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        AppData.getInstance().getHotelsPercents().remove(hotelId);
        Map<String, String> map = AppPreferences.instance.getStringMap("hotelsLoad");
        HashMap<String, String> loads = (HashMap) map;
        // download progress in percent, -1 when nothing is loaded
        int parseInt;
        if (loads.get(hotelId) != null) {
            try {
                String percent = loads.get(hotelId);
                parseInt = Integer.parseInt(percent);
            } catch (Exception e1) {
                parseInt = -1;
            }
        } else {
            parseInt = -1;
        }
        // 0 to 99 cancels the running hotel download. 100 or more asks before deleting the
        // finished content.
        if (parseInt > -1) {
            if (parseInt < 100) {
                cancelPartnerLoading(view, hotelId, map);
            } else {
                String string = getString(R.string.delete_content);
                Dialog dialog = AlertDialogBuilder.Holder.INSTANCE.buildDialog(this,
                        getString(R.string.delete_offline_content), string,
                        getString(R.string.going_on), getString(android.R.string.cancel),
                        new PartnerContentDeleteListener(this, view, hotelId, map),
                        (dialogInterface, button) -> dialogInterface.dismiss(), R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else if (!AppState.isNetworkAvailable()) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        } else {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequestListener() {
                @Override
                public final void onPermissionsGranted() {
                    HotelInfoHotelAndCityEnterActivity activity = HotelInfoHotelAndCityEnterActivity.this;
                    // sizes below are in megabytes
                    int freeMb = (int) (new File(AppState.getStoragePath()).getFreeSpace() / 1.048576E06F);
                    // The size is held as a long here, so the comparison and the message argument
                    // use long values. The fallback is 50 MB.
                    long hotelMb = 50L;
                    try {
                        hotelMb = (long) (AppData.getInstance().getContainer().hotelInfo.getMediaSize() / 1.048576E06F);
                    } catch (Exception e1) {}
                    long remainingMb = freeMb - hotelMb;
                    Dialog dialog;
                    // At least 20 MB must remain after the hotel download before the start button
                    // is offered.
                    if (remainingMb >= 20L) {
                        String string = activity.getString(R.string.memory_check_result_ok,
                                Long.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                        dialog = AlertDialogBuilder.Holder.INSTANCE.buildDialog(activity,
                                activity.getString(R.string.memory_check), string,
                                activity.getString(R.string.going_on),
                                activity.getString(android.R.string.cancel), new PartnerLoadListener(activity),
                                (dialogInterface, button) -> dialogInterface.dismiss(),
                                R.layout.alert_dialog_3);
                    } else {
                        String string;
                        AlertDialogBuilder dialogBuilder;
                        String title;
                        String cancelText;
                        DialogInterface.OnClickListener cancelListener;
                        if (remainingMb >= 0L) {
                            string = activity.getString(R.string.memory_check_result_no_ok_1,
                                    Long.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                            dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        } else {
                            string = activity.getString(R.string.memory_check_result_no_ok_2,
                                    Long.valueOf(hotelMb), androidx.appcompat.widget.v_2.e("", freeMb));
                            dialogBuilder = AlertDialogBuilder.Holder.INSTANCE;
                            title = activity.getString(R.string.memory_check);
                            cancelText = activity.getString(android.R.string.cancel);
                            cancelListener = (dialogInterface, button) -> dialogInterface.dismiss();
                        }
                        dialog = dialogBuilder.buildMessageDialog(activity, title, string, cancelText, cancelListener);
                    }
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

                @Override
                public final void onPermissionsDenied() {}
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The list of available voices returned for this request code is stored in the shared
        // AppState.
        if (requestCode == 1666) {
            ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("availableVoices");
            AppState state = AppState.instance;
            state.availableVoices = stringArrayListExtra;
        }
        // When this request comes back with result code 0, all activities of the task are finished
        // and then the process is ended.
        if (requestCode == 1002 && resultCode == 0) {
            finishAffinity();
            System.exit(0);
        }
    }
}
