/*
 * Entry screen for QR scanning that makes sure the device holds a token and user id before the
 * scanner opens. onClickQrCodeScan goes straight to HotelInfoQRScanActivity when both are stored.
 * Otherwise it sends an anonymous registration through RegisterAnonymTask under tag "R_A".
 * onPostExecute then stores the returned token and user id, enqueues the user-messages worker and
 * opens the scanner. onCreate also sets up the services list fragment and turns part of a caption
 * into a link to the partner search.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.support.LinkClickMethod;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;

public class HotelInfoQRScanPreliminaryActivity extends TaskFragmentActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These inherited flags are reset on every creation, including recreation after rotation.
    unlocked = false;
    isBusy = false;
    isCancellable = false;

    setContentView(R.layout.activity_hotel_info_scan_preliminary);

    File f = null;
    if (savedInstanceState == null) {
      f = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
      boolean toSkipInitialisation = false;
      // The services fragment is created only with a non-empty cache file or a usable connection;
      // otherwise isCallEnabled is cleared and nothing is added.
      if (!f.exists() || f.length() == 0) {
        if (!AppState.isConnectionUsable()) {
          isCallEnabled = false;
          toSkipInitialisation = true;
        }
      }

      if (toSkipInitialisation == false) {
        serviceListFragment = new ServicesListFragment();
        serviceListFragment.activity = this;
        serviceListFragment.setRetainInstance(true);
        serviceListFragment.cacheFile = f;
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.serviceListContainer,
            serviceListFragment,
            "777");
        ft.commit();
      }
    }
    else {
      // A missing fragment makes the lookup return null and the next line throw; the catch leaves
      // serviceListFragment null.
      try {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        serviceListFragment = (ServicesListFragment)fm.findFragmentByTag("777");
        // re-attach the retained fragment to this activity
        serviceListFragment.activity = this;
      } catch (Exception e) {
      }
    }

    setupToolbar(ResourceProvider.getStringForCurrentLocale(R.string.scan_qr_code_2));
    // Find reference to TextView
    final TextView textView = (TextView) findViewById(R.id.findPartnerByNameTV);
    if (textView != null) {

      // Get text string
      String str1 = getResources().getString(R.string.qr_code_scan_title_3_1);
      final String str2 = getResources().getString(R.string.qr_code_scan_title_3_2);
      Spannable span = new SpannableString(str1);

      // Set Listener
      final int linkStart = str1.indexOf(str2);
      final int linkEnd = linkStart + str2.length();
      ClickableSpan clsSpan = new ClickableSpan() {
        @Override
        public final void onClick(View view) {
          // On click the link turns violet, replacing its blue colour, and the text is set again
          // so the change shows before navigating.
          span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          textView.setText(span);
          view.getContext();
          onClickGoToLoadPartner(view);
        }
      };
      // The same range gets the click handler, a blue colour and bold style.
      span.setSpan(clsSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      int underLinecolor = getResources().getColor(R.color.color_button_blue);
      span.setSpan(new ForegroundColorSpan(underLinecolor), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      span.setSpan(new StyleSpan(Typeface.BOLD), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      textView.setText(span);

      textView.setLinksClickable(true);
      // LinkClickMethod gets this activity through a static field before it is used as the
      // movement method, so it holds the last activity that set it.
      LinkClickMethod.context = this;
      textView.setMovementMethod(LinkClickMethod.instance);
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();

    // Records this screen as the last page each time it is destroyed, including during rotation.
    AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoQRScanPreliminaryActivity");
  }

  @Override
  @SuppressLint("LongLogTag")
  public final void onPostExecute(Object result, String tag) {

    ResponseHolder responseHolder = (ResponseHolder)result;

    String msg = null;
    if (responseHolder == null) {
      msg = getString(R.string.wrong_response);
    }
    else if (responseHolder.getResponseCode() != null) {
      msg = getString(R.string.wrong_response) + ", " + responseHolder.getResponseCode();
    }
    else if (responseHolder.getResponse() != null) {
      if (tag.equals("R_A")) {
        HotelInfoPreferences.storeToken(((TokenHolder) responseHolder.getResponse()).getToken());
        HotelInfoPreferences.storeUserId(((TokenHolder) responseHolder.getResponse()).getUserId());

        try {
          FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
        }catch (Exception e){
          e.toString();
        }
        startActivity(new Intent(this, HotelInfoQRScanActivity.class));
      }
      return;
    }
    else {
      msg = getString(R.string.wrong_response);
    }

    AGActionBarActivity.showToast(msg);
  }

  @Override
  public final void onBackPressed() {
    FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
    if (serviceListFragment != null && serviceListFragment.getView() != null &&
        serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {

      hideServiceList();

    }
    else {
      super.onBackPressed();
    }
  }

  public void onClickQrCodeScan(View v) {
    String msg = null;
    if (AppState.isConnectionUsable()) {
      // Token and user id must both be non-empty to skip registration; if either is empty, the
      // device registers anonymously first.
      if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
        startActivity(new Intent(this, HotelInfoQRScanActivity.class));
        return;
      } else {
        String deviceId = AppState.getDeviceId();
        // Without a device id no DeviceForm can be built, so the generic error is shown.
        if (deviceId != null) {
          DeviceForm form = new DeviceForm(deviceId);

          startTask(new RegisterAnonymTask(), form, "R_A");
          return;
        }

        msg = getString(R.string.something_went_wrong);
      }
    } else {
      msg = getString(R.string.network_unavailable);
    }
    AGActionBarActivity.showToast(msg);
  }

  public void onClickGoToLoadPartner(View vi) {

    if (!AppState.isConnectionUsable()) {
      String msg = getString(R.string.network_unavailable);
      AGActionBarActivity.showToast(msg);
    }
    else {
      Intent intent;
      intent = new Intent(this, HotelInfoStartPageLoadPartnerActivity.class);
      Bundle extras = new Bundle();
      // The partner-search screen receives isFromMenu set to true.
      extras.putBoolean("isFromMenu", true);
      intent.putExtras(extras);

      startActivity(intent);
    }
  }

  /**
   * Unlike UpdateSelfTask, it sets no token before sending; args[0] is the DeviceForm and the
   * reply is parsed as TokenHolder.
   */
  public final class RegisterAnonymTask extends AGAsyncTask {
    @Override
    public final Object doInBackground(Object[] args) {
      return HttpRequestHelper.sendHttpRequest("https://api.example/rest/auth/registerAnonym",
          args[0], TokenHolder.class);
    }
  }
}
