/*
 * Reads QR codes from the camera preview with ZBar, validates them with a server request, and
 * applies the answer to stored preferences and in-memory app data. Each preview frame is decoded,
 * and the first symbol's text is cut down to a known prefix before it reaches processScannedCode;
 * valid footprint codes are stored locally instead. processScannedCode starts MakeRequestTask
 * tagged "scan", and onPostExecute passes its result into applyScanResponse, either directly,
 * through a city-change dialog, or into handlePartnerHotel. applyScanResponse stores the hotel,
 * destination and partner entries, then either fetches the places list or calls
 * restartAppDataLoad, whose animation relaunches the app on HotelInfoHotelAndCityEnterActivity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import app.hotels.filter.CameraPreview;
import app.settings.AppPreferences;
import app.dialog.AlertDialogBuilder;
import app.state.AppState;
import logging.Logger2;
import app.animation.AnimationEndAdapter;
import storage.StorageHelper;
import app.toast.ToastDuration;
import app.toast.ToastHelper;

public class HotelInfoQRScanActivity extends HotelInfoBaseActivity
{
  public static final int INITIAL_FLAG = 0;

  /**
   * Last code sent for validation. It is compared with new scans so repeated frames are ignored,
   * it is overwritten with the server's ids in applyScanResponse, and it is reset to null when
   * offline so the same code can be tried again.
   */
  public QRData qrData = null;

  /**
   * Cleared by stopCameraPreview so the repeating autofocus loop stops scheduling new focus calls.
   */
  public boolean autoFocusEnabled = true;
  public TextView infoText;
  public ImageScanner scanner;
  public CameraPreview cameraPreview;

  public ImageView backgroundImage;
  public ImageView acceptedImage;
  public LinearLayout acceptedLayout;
  public TextView acceptedText;
  /**
   * Main-thread handler created in onCreate; it carries the autofocus loop, and onDestroy drops
   * its callbacks and sets it to null.
   */
  public Handler handler;

  /**
   * Number of consecutive frames whose text did not form a valid QRData; a valid code resets it.
   */
  public int invalidScanCount;
  public Animation acceptedAnimation;
  public Animation finishAnimation;

  /**
   * Works together with autoFocusCallback as a loop: each completed focus posts this runnable
   * again after 1000 ms, which starts the next focus. The RuntimeException catch covers a camera
   * that was already stopped or released.
   */
  public final Runnable autoFocusRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (autoFocusEnabled && cameraPreview != null)
      {
        try
        {
          cameraPreview.getCamera().autoFocus(autoFocusCallback);
        }
        catch (RuntimeException e)
        {
          Logger2.error("HotelInfoQRScanActivity", "doAutoFocus.run() was not stopped before leaving the activity", e);
        }
      }
    }
  };

  public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
  {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
      // The preview size is read on every frame, so the ZBar image always matches the buffer
      // dimensions.
      Camera.Size size = camera.getParameters().getPreviewSize();

      // "Y800" makes ZBar read the buffer as 8-bit grayscale of width × height bytes.
      Image barcode = new Image(size.width, size.height, "Y800");
      barcode.setData(data);

      // scanImage returns the number of symbols found, so a non-zero value means at least one code
      // was decoded.
      if (scanner.scanImage(barcode) != 0)
      {
        String message = null;
        SymbolSet syms = scanner.getResults();
        // Only the first symbol is used; any other codes in the same frame are ignored.
        for (Symbol sym : syms)
        {
          message = sym.getData();
          break;
        }
        // The first prefix found, in this order, decides where the code starts: "p_", "hotel|",
        // "destination|", "hotel_", "destination_". For example, "xyz hotel_123" gives index 4,
        // and the text becomes "hotel_123" below.
        int indexOf = message.indexOf("p_");
        if (indexOf<0)
          indexOf = message.indexOf("hotel|");
        if (indexOf<0)
          indexOf = message.indexOf("destination|");
        if (indexOf<0)
          indexOf = message.indexOf("hotel_");
        if (indexOf<0)
          indexOf = message.indexOf("destination_");

        boolean p = false;
        // When none of the other prefixes matched, a footprint code is checked. A valid one is
        // stored locally with no server request: the preview is stopped, the camera is released,
        // and finishAnimation plays.
        if (indexOf<0)
        {
          indexOf = message.indexOf("footprint_");
          if (indexOf>=0)
          {
            boolean checkFootprintQr = FootprintHelper.checkFootprintQr(message);
            if (checkFootprintQr)
            {
              FootprintHelper.storeFootprintQR(message);
              stopCameraPreview();
              if (cameraPreview != null)
                cameraPreview.getCamera().release();
              showScanAccepted();
              // ToneGenerator volume ranges from 0 to 100, so this plays at full volume for 150
              // ms.
              ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
              toneG.startTone(93, 150);
              acceptedLayout.startAnimation(finishAnimation);
              return;
            }
          }
        }
        try
        {
          // p is set only when "p_" appears after position 0. Its dashes are then encoded as
          // "dash", and processScannedCode turns them back into "-" in the ids. For example, "x
          // p_a-b" becomes "p_adashb".
          if (message.indexOf("p_")>0)
            p = true;
          // If no prefix matched, indexOf is -1 and substring throws; the catch below logs it and
          // the frame is dropped.
          message = message.substring(indexOf);
          if (p)
            message = message.replace("-", "dash");
          processScannedCode(message);
        }
        catch (Exception e)
        {
          Logger2.error("HotelInfoQRScanActivity", "Exception!!", e);
        }

      }
    }
  };

  /**
   * Reschedules the focus loop after 1000 ms whether or not focusing succeeded.
   */
  public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
  {
    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
      handler.postDelayed(autoFocusRunnable, 1000);
    }
  };

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    webViewLoad = false;
    setContentView(R.layout.activity_hotel_info_qrscan);
    setSupportActionBar((Toolbar) findViewById(R.id.app_actionbar));
    getSupportActionBar().setTitle("");
    getSupportActionBar().setSubtitle("");
    setSupportActionBar((Toolbar) findViewById(R.id.app_actionbar));
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hotel_info_btn_back);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().show();
    // Portrait is fixed so the preview orientation stays stable while scanning.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Bound to the main looper; it is created before the camera preview, because the preview's
    // autofocus callback posts to it.
    handler = new Handler();

    // Instance barcode scanner
    scanner = new ImageScanner();
    // A density of 3 on both axes makes ZBar sample every third pixel column and row.
    scanner.setConfig(0, Config.X_DENSITY, 3);
    scanner.setConfig(0, Config.Y_DENSITY, 3);

    // Without camera permission, a dialog asks first. The preview is added only after the
    // permission is granted, and a denial finishes the activity; the else branch does the same
    // setup directly.
    if (!hasPermissions(new String[] { Manifest.permission.CAMERA }))
    {
      AlertDialogBuilder.instance.buildWithPositiveLayout(this, "", getString(R.string.camera_access), getString(android.R.string.yes),
          new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              requestPermissions2(new String[] { Manifest.permission.CAMERA }, new PermissionRequestListener()
              {
                @Override
                public void onPermissionsGranted()
                {
                  cameraPreview = new CameraPreview(HotelInfoQRScanActivity.this, previewCallback, autoFocusCallback);
                  FrameLayout preview = findViewById(R.id.hotelInfoScanCameraPreview);
                  preview.addView(cameraPreview);
                }

                @Override
                public void onPermissionsDenied()
                {
                  finish();
                }
              });
            }
          }, R.layout.alert_dialog_planning).show();
    }
    else
    {
      cameraPreview = new CameraPreview(HotelInfoQRScanActivity.this, previewCallback, autoFocusCallback);
      FrameLayout preview = findViewById(R.id.hotelInfoScanCameraPreview);
      preview.addView(cameraPreview);
    }

    // These views are used by the frame and task callbacks, so they must be found here, before any
    // scan result arrives.
    infoText = findViewById(R.id.hotelInfoScanInfoText);
    acceptedText = findViewById(R.id.hotelInfoScanAcceptedText);
    backgroundImage = findViewById(R.id.hotelInfoScanBackground);
    acceptedImage = findViewById(R.id.hotelInfoScanAcceptedImage);
    acceptedLayout = findViewById(R.id.hotelInfoScanAcceptedLayout);

    // Plays after a successful scan and reload start; when it ends, the app's task is restarted on
    // the hotel and city screen.
    acceptedAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
    acceptedAnimation.setAnimationListener(new AnimationEndAdapter()
    {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      @Override
      public void onAnimationEnd(Animation animation)
      {


        Intent intent = new Intent(HotelInfoQRScanActivity.this, HotelInfoHotelAndCityEnterActivity.class);
        Bundle extras = new Bundle();
        // These extras tell the next screen to start the full data fetch, auto-start hotel
        // content, and reset the last id.
        extras.putBoolean("startGetFullCouchJson", true);
        extras.putBoolean("hotelContentAutoStart", true);
        extras.putBoolean("setLastIdToNull", true);
        intent.putExtras(extras);

        // finishAffinity closes this task's activities below this one, so the started screen
        // becomes the only one.
        HotelInfoQRScanActivity.this.finishAffinity();
        startActivity(intent);

        finish();
      }
    });

    // Used only by the footprint path. When it ends, a caller that used startActivityForResult
    // gets RESULT_OK; otherwise the visitors screen opens.
    finishAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
    finishAnimation.setAnimationListener(new AnimationEndAdapter()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        if(getCallingActivity() == null){
          openMyVisitors();
        }else{
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
        }
        finish();
      }
    });
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();

    try
    {
      if (handler != null)
      {
        // A null token removes every pending callback, including the autofocus runnable, so
        // nothing touches the camera after destruction.
        handler.removeCallbacksAndMessages(null);
      }
    }
    catch (Exception e)
    {
      Logger2.error("HotelInfoQRScanActivity", "Exception!!!",e);
    }
    finally
    {
      handler= null;
    }
  }

  @Override
  public final void onBackPressed()
  {
    // The preview is stopped before finishing so no more frames reach the scanner while the
    // activity closes.
    stopCameraPreview();
    finish();
    super.onBackPressed();

  }

  /**
   * Drops the current destination, cached container, filters and timing counters, and stops
   * background updates, so the next load starts from scratch. applyScanResponse calls it before it
   * stores a new destination or hotel.
   */
  public final void clearAppDataState()
  {
    AppPreferences.instance.clearDestinationId();
    AppData.getInstance().setContainer(null);
    AppData.getInstance().setDestination(null);
    AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
    AppData.getInstance().setMapOfNodeFilters(null);
    AppData.getInstance().setMapFilter(null);
    AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
    AppData.getInstance().setTimeOfLastCycle(0);
    AppData.getInstance().setCurrentSubdestinationId(null);
    AppPreferences.instance.setLastPageId(null);
    AppData.getInstance().clearAppDataUpdateHandler();
    AppData.getInstance().stopAppDataUpdate();
  }

  /**
   * Resets the container flag, records the start time, and clears hotelInfo on any cached
   * container. It then runs FullAppDataRefreshRunnable on a new, randomly named HandlerThread,
   * which the runnable quits itself. Last, it requests partner context values and plays the tone
   * and acceptedAnimation, whose end relaunches the app.
   */
  public final void restartAppDataLoad()
  {
    AppData.getInstance().setWasContainerUpdated(false);
    AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());
    if (AppData.getInstance().getContainer() != null)
      AppData.getInstance().getContainer().hotelInfo = null;

    String tag = generateRandomTag();
    HandlerThread handlerThread = new HandlerThread(tag);
    handlerThread.start();
    Handler handler = new Handler(handlerThread.getLooper());
    handler.post(new FullAppDataRefreshRunnable(handlerThread));

    FirebaseService.contextStatus.set(1);
    FirebaseService.requestPartnerContextValues();
    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    toneG.startTone(93, 150);
    acceptedLayout.startAnimation(acceptedAnimation);
  }

  /**
   * Returns false on every path. A valid code resets the invalid counter and is compared with the
   * previous scan twice: once as scanned, and once with "dash" turned back into "-" in both ids.
   * Either match makes a repeated frame count as the same code.
   */
  public final boolean processScannedCode(String code)
  {
    QRData qr = new QRData(code);
    if (qr.isValid())
    {
      invalidScanCount = 0;

      QRData dataDash = new QRData(code);
      String destId = dataDash.getDestinationId();
      destId = destId.replace("dash","-");
      dataDash.setDestinationId(destId);
      dataDash.setHotelId(dataDash.getHotelId().replace("dash","-"));
      if (qrData != null && (qr.equals(qrData) || dataDash.equals(qrData)))
      {
        // Ignore repeated scans of the same QR code
        return false;
      }
      // Stored before the network check; the offline branch resets it so the next frame of the
      // same code is handled again.
      qrData = qr;


      // Network unavailable, show it
      if (!AppState.instance.isOnline())
      {
        showAcceptedMessage(getString(R.string.hotel_info_network_unavaliable), View.VISIBLE, Color.RED);
        qrData = null;
      }
      else
      {
        showAcceptedMessage("", View.INVISIBLE, Color.GREEN);
        ToastHelper.ToastMaker.show(ToastDuration.Short);
        showInfoMessage(getString(R.string.qr_code_processing), View.VISIBLE);
        // qr and qrData are the same object here, so these replacements change the data sent in
        // the request.
        qr.setDestinationId(qr.getDestinationId().replace("dash","-"));
        qr.setHotelId(qr.getHotelId().replace("dash","-"));

        // The result comes back through onPostExecute with the descriptor "scan".
        startTask(new MakeRequestTask(), qrData, "scan");
      }
    }
    else
    {
      invalidScanCount++;
    }

    // The message appears after 11 or more consecutive invalid frames and stays until other text
    // replaces it.
    if (invalidScanCount > 10)
    {
      showInfoMessage(getString(R.string.qr_code_invalid), View.VISIBLE);
    }

    return false;
  }

  /**
   * Switches to a hotel already stored in "partnersData" without applying the scan response. A
   * missing entry is rebuilt from the response through collectPartnersData; if it is still
   * missing, only a toast is shown. The entry is then rewritten with a new timestamp, and the app
   * reloads on the hotel and city screen.
   */
  public final void handlePartnerHotel(String hotelId, QRResponseDataHolder DH)
  {
    Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
    String partnerValue = partnersData.get(hotelId);
    if (partnerValue == null)
    {
      try
      {
        partnersData = AGActionBarActivity.collectPartnersData(DH);
        partnerValue = partnersData.get(hotelId);
      }
      catch (Exception e)
      {
        Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        if (AppState.isConnectionUsable())
        {
          HashMap<String, String> event = new HashMap<>();
          event.put("Exception on QR code scan", e.toString());
          AGActionBarActivity.reportEvent(event);
        }
        return;
      }
    }
    if (partnerValue == null)
    {
      AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
      return;
    }

    // Entries hold "@@"-separated fields: 0 name, 1 language, 2 password, 3 image, 4 timestamp, 5
    // city id, and 6 to 8 more fields. Fewer than nine parts throws
    // ArrayIndexOutOfBoundsException, which the catch turns into a toast and a reported event.
    String[] parts = partnerValue.split("@@");
    String hotelLanguage, hotelPassword, hotelName, hotelImage, hotelCityId;
    try
    {
      // For example, "Name@@en@@pw@@img@@1@@c1@@en@@grid@@big" gives language "en" and city "c1";
      // only field 4 is replaced when the entry is stored again.
      hotelLanguage = parts[1];
      hotelPassword = parts[2];
      hotelName = parts[0];
      hotelImage = parts[3];
      hotelCityId = parts[5];
      // Same partner entry with the current time as its timestamp
      partnersData.put(hotelId, parts[0] + "@@" + parts[1] + "@@" + parts[2] + "@@" + parts[3] + "@@" + System.currentTimeMillis() + "@@" + parts[5] + "@@" + parts[6] + "@@" + parts[7] + "@@" + parts[8]);
      // Removing the id from "removedPartners" makes the hotel count as active again.
      Map<String, String> removedPartners = AppPreferences.instance.getJsonMap("removedPartners");
      removedPartners.remove(hotelId);
      AppPreferences.instance.putJsonMap(removedPartners, "removedPartners");
      AppPreferences.instance.putJsonMap(partnersData, "partnersData");
    }
    catch (Exception e)
    {
      Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
      AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
      if (AppState.isConnectionUsable())
      {
        HashMap<String, String> event = new HashMap<>();
        event.put("Exception on QR code scan", e.toString());
        AGActionBarActivity.reportEvent(event);
      }
      return;
    }

    // Offline, the switch needs a local ".sqlite" file whose name contains
    // "hotel_<id>_<language>", for example hotel_42_en. It also needs a "hotelsLoad" value of
    // exactly "100"; otherwise a network toast is shown and nothing changes.
    if (!AppState.isConnectionUsable())
    {
      // Without a connection the hotel's database has to be stored already
      String dbName = "hotel_" + hotelId + "_" + hotelLanguage;
      boolean dbFound = false;
      try
      {
        File[] files = new File(AppState.getStoragePath()).listFiles();
        if (files != null)
        {
          for (File file : files)
          {
            String name = file.getName();
            if (name.endsWith(".sqlite") && name.contains(dbName))
            {
              dbFound = true;
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        Logger2.error("HotelInfoQRScanActivity", "Exception!", e);
      }
      if (!dbFound)
      {
        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        return;
      }
      String loadState = AppPreferences.instance.getJsonMap("hotelsLoad").get(hotelId);
      if (loadState == null || !loadState.equals("100"))
      {
        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
        return;
      }
    }

    // In-memory data and storage are cleared before the new hotel id is stored, so the refresh
    // below loads the new hotel only.
    AppData.getInstance().stopAppDataUpdate();
    AppData.getInstance().setContainer(null);
    AppData.getInstance().setDestination(null);
    AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
    AppData.getInstance().setMapOfNodeFilters(null);
    AppData.getInstance().setMapFilter(null);
    AppData.getInstance().clearAppDataUpdateHandler();
    StorageHelper.reset();
    AppPreferences.instance.setHotelId(hotelId);
    try
    {
      // A failure to enqueue the subscription worker is swallowed and does not stop the switch.
      FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
    }catch(Exception e){e.toString();}

    AppPreferences.instance.setHotelLanguage(hotelLanguage);
    AppPreferences.instance.setHotelPassword(hotelPassword);
    AppPreferences.instance.setHotelName(hotelName);
    AppPreferences.instance.setHotelImage(hotelImage);
    AppPreferences.instance.setHotelCityId(hotelCityId);

    AppData.getInstance().setWasContainerUpdated(false);
    HandlerThread handlerThread = new HandlerThread(generateRandomTag());
    handlerThread.start();
    Handler handler = new Handler(handlerThread.getLooper());
    // This path uses AppDataRefreshRunnable, not FullAppDataRefreshRunnable; it quits the handed
    // thread in the same way.
    handler.post(new AppDataRefreshRunnable(handlerThread));

    FirebaseService.contextStatus.set(1);
    FirebaseService.requestPartnerContextValues();
    AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

    Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
    // NEW_TASK with CLEAR_TASK empties the back stack, and overridePendingTransition(0, 0) below
    // removes the switch animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("startGetFullCouchJson", true);
    intent.putExtra("setLastIdToNull", true);
    startActivity(intent);
    finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Produces 10 lowercase letters, used only as a HandlerThread name. nextFloat is in [0, 1), so
   * multiplying by 26 and truncating gives 0 to 25. For example, 0.5 gives 13, which is 'n'.
   */
  public final String generateRandomTag()
  {
    // Generate tag
    final Random r = new Random();
    char[] result = new char[10];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = (char)('a' + r.nextFloat() * ('z' - 'a' + 1));
    }
    return new String(result);
  }

  /**
   * Sends params[0], the QRData, with the stored token and parses the reply as
   * QRResponseDataHolder; the private constructor limits creation to this activity.
   */
  public static class MakeRequestTask extends AGAsyncTask<Object, Void, ResponseHolder<Object>>
  {
    private MakeRequestTask()
    {
    }

    @Override
    public ResponseHolder<Object> doInBackground(Object... params)
    {
      HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
      return HttpRequestHelper.sendHttpRequest("https://qrportal.example/rest/qrresolver/validateWithConfirmation", params[0], QRResponseDataHolder.class);
    }
  }

  /**
   * Fetches destinations for the current app language, with params[0] as the JSON request body,
   * and writes them to "placesCache.json". The write happens under CITIES_MONITOR so
   * applyScanResponse never reads a half-written file. An IOException is ignored, and the response
   * is returned either way.
   */
  public static final class PlacesFetchTask extends AGAsyncTask
  {
    @Override
    public final Object doInBackground(Object... params)
    {
      String url = "https://qrportal.example/rest/datapub/mobdestinations/" + AppPreferences.instance.getCurrentLanguage();
      ResponseHolder<CitiesContainer> resp  = HttpRequestHelper.sendHttpRequestForCities(url, (String)params[0]);

      CitiesContainer cc = resp.getResponse();
      synchronized(AppData.CITIES_MONITOR)
      {
        Gson gson = new Gson();
        String citiesJson = gson.toJson(cc);

        final String sFileValues = AppState.getStoragePath()+ File.separator + "placesCache.json";
        File fValues = new File(sFileValues);
        try
        {
          BufferedWriter bw = new BufferedWriter(new FileWriter(fValues));
          bw.write(citiesJson);
          bw.close();
        }
        catch (IOException e)
        {
        }

      }
      return resp;
    }
  }

  /**
   * The success text is shown and the info line is hidden.
   */
  public final void showScanAccepted()
  {
    showAcceptedMessage(getString(R.string.hotel_info_scan_accepted), View.VISIBLE, Color.GREEN);
    showInfoMessage("", View.GONE);
  }

  /**
   * A null message leaves both the text and its color unchanged. A negative visibility leaves
   * visibility unchanged, since View.VISIBLE, INVISIBLE and GONE are all non-negative.
   */
  public final void showAcceptedMessage(String message, int visible, int color)
  {
    if (message != null)
      acceptedText.setText(message);
    if (visible >= 0)
      acceptedText.setVisibility(visible);
    if (message != null)
      acceptedText.setTextColor(color);
  }

  public final void showInfoMessage(String message, int visible)
  {
    // infoText may still be null if a callback runs before onCreate finds the views.
    if (infoText == null) return;
    if (message != null)
      infoText.setText(message);
    if (visible >= 0)
      infoText.setVisibility(visible);
  }

  /**
   * Clearing the preview callback first stops frames from reaching the scanner. The camera is not
   * released here, so callers that are done with it release it themselves.
   */
  public final void stopCameraPreview()
  {
    autoFocusEnabled = false;
    if (cameraPreview != null)
    {
      cameraPreview.getCamera().setPreviewCallback(null);
      cameraPreview.getCamera().stopPreview();
    }
  }

  public final void showAcceptedState()
  {
    infoText.setVisibility(View.GONE);
    backgroundImage.setImageResource(R.drawable.bg_qr_scan);
    // This two-argument setTextAppearance is the form available on older API levels.
    acceptedText.setTextAppearance(this, R.style.HotelInfoAcceptedText);
    acceptedText.setVisibility(View.VISIBLE);
    acceptedImage.setVisibility(View.VISIBLE);
  }

  static
  {
    // Loads the native iconv library when the class is initialised, before any ImageScanner is
    // created.
    System.loadLibrary("iconv");
  }

  /**
   * A null holder means no network; HotelQrScanInfoRunnable runs one second later. A non-null
   * response code is shown as an invalid code. skipAskingAfterScan is reset on every path except
   * the city dialog and handlePartnerHotel.
   */
  @Override
  public final void onPostExecute(Object responseObject, String taskDescriptor)
  {
    ResponseHolder responseHolder = (ResponseHolder)responseObject;

    if (responseHolder != null)
    {
      if (responseHolder.getResponseCode() != null)
      {
        showInfoMessage(getString(R.string.qr_code_invalid), View.VISIBLE);
      }
      else if (responseHolder.getResponse() != null)
      {
        // The places list is cached with the app language, and the reload starts right away.
        if (taskDescriptor.equals("placesRequest"))
        {
          AppData.getInstance().setSkipAskingAfterScan(false);
          CitiesContainer cc = (CitiesContainer)responseHolder.getResponse();
          cc.setLanguage(AppPreferences.instance.getCurrentLanguage());
          AppData.getInstance().setCitiesInfo(cc);

          restartAppDataLoad();
        }
        else if (taskDescriptor.equals("scan"))
        {
          QRResponseDataHolder DH = (QRResponseDataHolder)responseHolder.getResponse();
          showScanAccepted();
          showInfoMessage("", View.VISIBLE);
          // A hotel in the response with no destination id gets the fixed destination id on both
          // the holder and the local value.
          if (DH.hotelId != null && !DH.hotelId.isEmpty())
          {
            String scanDestId=DH.getHotelDestinationId();
            if(scanDestId== null || scanDestId.isEmpty()){
              DH.setHotelDestinationId("6013cb190c0ab3a3829adfdc");
              scanDestId = "6013cb190c0ab3a3829adfdc";
            }
            String currentDest = AppPreferences.instance.getDestinationIdOrNull();
            // The dialog route applies only when the skip flag is off, a destination is stored,
            // and it differs from the scanned one. If neither is the fixed id, the user confirms.
            // If only the scanned one is the fixed id, the hotel is switched through
            // handlePartnerHotel. If the stored one is the fixed id, the response is applied
            // directly.
            if (!AppData.getInstance().isSkipAskingAfterScan() && currentDest!=null && !currentDest.isEmpty() && !scanDestId.equals(currentDest))
            {
              // For example, stored "A" and scanned "B" opens the dialog: yes applies the
              // response, and no is handled by QrConfirmClickListener.
              if (!currentDest.equals("6013cb190c0ab3a3829adfdc") &&
                  !scanDestId.equals("6013cb190c0ab3a3829adfdc"))
              {
                // The city is changed and the old city is not the default destination
                String newCity = DH.getDestinationName();
                Dialog dialog =
                AlertDialogBuilder.instance.buildWithTwoButtons(HotelInfoQRScanActivity.this,
                    "", getString(R.string.change_city_dialog_text, newCity==null?"":" " + getString(R.string.to)+ " " + newCity),
                    getString(R.string.answer_yes), getString(R.string.answer_no),
                    (dialogInterface, which) -> applyScanResponse(DH),
                    new QrConfirmClickListener(HotelInfoQRScanActivity.this, DH),
                        R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
              }
              else if (!currentDest.equals("6013cb190c0ab3a3829adfdc"))
              {
                handlePartnerHotel(DH.hotelId, DH);
                return;
              }
            }
            AppData.getInstance().setSkipAskingAfterScan(false);
          }
          else
          {
            // A destination-only code keeps the stored hotel id, so applyScanResponse treats it as
            // a hotel scan when a hotel is already stored.
            AppData.getInstance().setSkipAskingAfterScan(false);
            // No hotel in the response: keep the stored hotel id
            DH.hotelId = AppPreferences.instance.getHotelId();
          }

          applyScanResponse(DH);
        }
      }
      else
      {
        AppData.getInstance().setSkipAskingAfterScan(false);
      }
    }
    else
    {
      // No network
      AppData.getInstance().setSkipAskingAfterScan(false);
      showInfoMessage(getString(R.string.qr_code_no_connection), View.VISIBLE);
      // Posted on a new main-thread handler, so the no-connection message stays for one second
      // before HotelQrScanInfoRunnable runs.
      new android.os.Handler().postDelayed(new HotelQrScanInfoRunnable(this), 1000L);

    }
  }

  /**
   * Releases the camera and copies the server's hotel and destination ids into qrData. It then
   * stores questions, the city entry, scanned cities, the stay id, partner data, hotel or
   * destination settings, the download partners and the data path. Finally it either requests the
   * places list or restarts the data load.
   */
  public final void applyScanResponse(QRResponseDataHolder DH)
  {
    stopCameraPreview();
    if (cameraPreview != null)
      cameraPreview.getCamera().release();

    if (DH.getHotelId()!=null && !DH.getHotelId().isEmpty())
      qrData.setHotelId(DH.getHotelId());
    else
      qrData.setHotelId(null);

    qrData.setDestinationId(DH.getDestinationId());

    String currentHotelId = null;
    String newHotelId = qrData.getHotelId();

    try
    {
      // Add questions to the DB
      if (DH.getQuestionAnswers() != null)
      {
        for (Question q : DH.getQuestionAnswers())
        {
          QuestionsHelper.addQuestionToLocalDb(q);
        }
      }
    }
    catch (Exception e)
    {
      Logger2.error("HotelInfoQRScanActivity", "Exception!!!",e);
    }

    // Add/update city info
    Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
    // City entries hold "@@"-separated fields: name, language (default "en"), password, image,
    // stay id, and app language.
    String cityValue = DH.getDestinationName() + "@@" + (DH.getDestinationLanguage()!=null?DH.getDestinationLanguage().toString():"en") + "@@" + DH.getDestinationPassword() + "@@" + DH.getDestinationImage() + "@@" + DH.getUserStayId() + "@@" + AppPreferences.instance.getCurrentLanguage();
    citiesData.put(qrData.getDestinationId(), cityValue);
    AppPreferences.instance.putJsonMap(citiesData, "citiesData");
    // scanned cities
    final Map<String, String> scannedCities = AppPreferences.instance.getJsonMap("scannedCities");
    // Keeps the last scan time for each destination; all of its keys go into the places request
    // below.
    scannedCities.put(qrData.getDestinationId(), System.currentTimeMillis() + "");
    AppPreferences.instance.putJsonMap(scannedCities, "scannedCities");

    AppPreferences.instance.setStayId(DH.getUserStayId());

    // Read before collectPartnersData so it shows whether any partner existed before this scan.
    boolean partnersDataJSONContainsOne = !AppPreferences.instance.getJsonMap("partnersData").isEmpty();

    String startPageType = DH.getHotelStartpageViewType(), startPageImageSize = DH.getHotelStartpageImageSize();
    AGActionBarActivity.collectPartnersData(DH);

    String oldDest = null;
    if (!AppPreferences.instance.getDestinationId().isEmpty()){
      oldDest = AppPreferences.instance.getDestinationId();
    }
    // For a hotel scan, the state is always cleared and the destination is stored. A partner entry
    // is written in the same nine-field layout that handlePartnerHotel reads, with field 4 set to
    // the current time.
    if (newHotelId != null && !newHotelId.isEmpty())
    {
      //hotel is scanned
      if (AppPreferences.instance.getHotelId() != null)
        currentHotelId = AppPreferences.instance.getHotelId();
      else
        currentHotelId = null;

      clearAppDataState();
      storeDestinationInfo(DH);

      AppPreferences.instance.setHotelId(newHotelId);

      if (currentHotelId != null)
        currentHotelId.equals(newHotelId);
      try
      {
        FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
      }catch(Exception e){e.toString();}

      String hLang= DH.getHotelLanguage()!=null?DH.getHotelLanguage().toString():"en",
          hPass= DH.getHotelPassword(),
          hName= DH.getHotelName(),
          hImage= DH.getHotelImage(),
          destId= qrData.getDestinationId();
      AppPreferences.instance.setHotelLanguage(hLang);
      AppPreferences.instance.setHotelPassword(hPass);
      AppPreferences.instance.setHotelName(hName);
      AppPreferences.instance.setHotelImage(hImage);
      AppPreferences.instance.setHotelCityId(destId);

      Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
      partnersData.put(newHotelId,  hName + "@@" + hLang + "@@" + hPass + "@@" + hImage + "@@" + System.currentTimeMillis() + "@@" + destId + "@@" + AppPreferences.instance.getCurrentLanguage() + "@@" + startPageType + "@@" + startPageImageSize);
      Map<String, String> removedPartners = AppPreferences.instance.getJsonMap("removedPartners");
      removedPartners.remove(newHotelId);
      AppPreferences.instance.putJsonMap(removedPartners, "removedPartners");

      AppPreferences.instance.putJsonMap(partnersData, "partnersData");

    }
    else if(oldDest==null || !oldDest.equals(qrData.getDestinationId())){//destination is scanned, not hotel
      // A destination-only scan clears state only when the destination changed, so rescanning the
      // current destination keeps the loaded data.
      clearAppDataState();
      storeDestinationInfo(DH);
    }

    String firstHotId = DH.getFirstHotelId(),
        fHotName = DH.getFirstHotelName(),
        fHotImage = DH.getFirstHotelImage(),
        fHotDestId = DH.getFirstHotelDestinationId(),
        fHotLang = DH.getFirstHotelLanguage(),
        fHstartPt = DH.getFirstHotelStartpageViewType(),
        fHstartImST = DH.getFirstHotelStartpageImageSize();

    // This block runs when no first download partner is set yet, or when the response names a
    // different first hotel. Otherwise the else branch keeps the stored partner and may only mark
    // "noFDPForever" or set the second partner.
    if(AppPreferences.instance.getFirstDownloadPartner() == null || (firstHotId!=null&&!firstHotId.isEmpty() && !firstHotId.equals(AppPreferences.instance.getFirstDownloadPartner()))){

      if (firstHotId!=null&&!firstHotId.isEmpty() && fHotName!=null&&!fHotName.isEmpty()
          && fHotImage!=null&&!fHotImage.isEmpty() && fHotLang!=null&&!fHotLang.isEmpty()
          && fHotDestId!=null&&!fHotDestId.isEmpty())
      {
        // With complete first-hotel data: if the scanned hotel differs, the first hotel is added
        // as a partner when missing and the scanned hotel becomes the second. If it is the same
        // hotel, it becomes the first. A destination-only scan enters this branch but sets
        // nothing.
        if(newHotelId==null || newHotelId.isEmpty() || !firstHotId.equals(newHotelId))
        {
          if (newHotelId != null && !newHotelId.isEmpty())
          {
            Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
            if(partnersData.get(firstHotId)==null)
            {
              partnersData.put(firstHotId, fHotName + "@@" + fHotLang + "@@0123456789@@" + fHotImage + "@@" + System.currentTimeMillis() + "@@" + fHotDestId + "@@" + AppPreferences.instance.getCurrentLanguage() + "@@" + fHstartPt + "@@" + fHstartImST);
              Map<String, String> removedPartners = AppPreferences.instance.getJsonMap("removedPartners");
              removedPartners.remove(firstHotId);
              AppPreferences.instance.putJsonMap(removedPartners, "removedPartners");
              AppPreferences.instance.putJsonMap(partnersData, "partnersData");
            }

            AppPreferences.instance.setFirstDownloadPartner(firstHotId);

            String fontColor = DH.getFirstHotelGalleryFontColor();
            if(fontColor!=null)
              AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColor);
            String bgColor = DH.getFirstHotelGradientBGColor();
            if(bgColor!=null)
              AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColor);

            AppPreferences.instance.setSecondDownloadPartner(newHotelId);
          }
        }
        else
        {//top priority and joined hotel are the same
          AppPreferences.instance.setFirstDownloadPartner(newHotelId);
          String fontColor = DH.getFirstHotelGalleryFontColor();
          if(fontColor!=null)
            AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColor);
          String bgColor = DH.getFirstHotelGradientBGColor();
          if(bgColor!=null)
            AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColor);
        }
      }
      else
      {
        //not enough first hotel data - the scanned hotel becomes the first download partner
        if(newHotelId!=null && !newHotelId.isEmpty() && !partnersDataJSONContainsOne && oldDest==null)
        {
          AppPreferences.instance.setFirstDownloadPartner(newHotelId);

          String fontColor = DH.getFirstHotelGalleryFontColor();
          if(fontColor!=null)
            AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColor);
          String bgColor = DH.getFirstHotelGradientBGColor();
          if(bgColor!=null)
            AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColor);
        }
        else
          AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
      }


    }
    else
    {
      // Here the first download partner is already set. It becomes "noFDPForever" when the
      // response names no first hotel, and a scanned hotel that is not the first is stored as the
      // second.
      if(!AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever") && (firstHotId==null||firstHotId.isEmpty()))
        AppPreferences.instance.setFirstDownloadPartner("noFDPForever");

      if (newHotelId != null && !newHotelId.isEmpty() && !newHotelId.equals(AppPreferences.instance.getFirstDownloadPartner()))
        AppPreferences.instance.setSecondDownloadPartner(newHotelId);
    }

    String udfPath = "https://qrportal.example/static/mtg/output//" + qrData.getHotelId() +"/";
    AppPreferences.instance.setObbUriPathString(udfPath);

    showAcceptedState();
    // Stays true unless the destination is found in the cached places list
    boolean reload = true;

    // reload becomes false when the destination is in the cached places list. The fixed
    // destination id, if missing, is added as a bare City and the list is cached. The lock keeps
    // this read from overlapping PlacesFetchTask's write.
    synchronized (AppData.CITIES_MONITOR)
    {
      File fp = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
      if (fp.exists())
      {
        try
        {
          FileInputStream fis = new FileInputStream(fp);
          CitiesContainer cc = ResourceProvider.getInstance().parseJson(fis, CitiesContainer.class);
          List<City> citiesList = cc.getList();
          for (City city : citiesList)
          {
            if (qrData.getDestinationId().equals(city.getId()))
            {
              reload = false;
              break;
            }
          }
          if (reload && qrData.getDestinationId().equals("6013cb190c0ab3a3829adfdc"))
          {
            City city = new City();
            city.setId(qrData.getDestinationId());
            citiesList.add(city);
            AppData.getInstance().setCitiesInfo(cc);
            reload = false;
          }
        }
        catch (Exception e)
        {
          Logger2.error("HotelInfoQRScanActivity", "Exception!!!",e);
        }
      }
    }

    if (reload)
    {
      // Builds a body such as {"withDestinationIds": ["d1","d2"], "getActive":"true"} from every
      // scanned destination, with commas only between items.
      StringBuilder jsonMessage = new StringBuilder();
      jsonMessage.append("{\"withDestinationIds\": [");
      //Build text list for Json
      int numItems=0;
      Iterator<String> it = scannedCities.keySet().iterator();
      while (it.hasNext())
      {
        if (numItems>0)
          jsonMessage.append(",");
        jsonMessage.append("\"").append(it.next()).append("\"");
        numItems++;
      }
      jsonMessage.append("], \"getActive\":\"true\"}");

      // The result returns to onPostExecute as "placesRequest", which caches the cities and then
      // calls restartAppDataLoad.
      startTaskSafe(new PlacesFetchTask(), jsonMessage.toString(), "placesRequest");
    }
    else
    {

      restartAppDataLoad();
    }
  }

  public final void storeDestinationInfo(QRResponseDataHolder DH)
  {
    // The destination id is taken from qrData, so callers must copy the server's destination into
    // qrData first, as applyScanResponse does.
    AppPreferences.instance.setDestinationId(qrData.getDestinationId());
    // Marking caching as unfinished and clearing the filter makes the new destination's data be
    // prepared again.
    AppData.cachingFinished = false;
    AppData.clearFilter();

    String destName = DH.getDestinationName(),
        destLang = DH.getDestinationLanguage()!=null?DH.getDestinationLanguage().toString():"en",
        destPass = DH.getDestinationPassword(),
        destImage = DH.getDestinationImage();

    AppPreferences.instance.setRealDestinationName(destName);
    AppPreferences.instance.setDestinationLanguage(destLang);
    AppPreferences.instance.setDestinationPassword(destPass);
    AppPreferences.instance.setDestinationImage(destImage);
  }

}
