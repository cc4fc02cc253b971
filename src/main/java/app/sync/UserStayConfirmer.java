/*
 * Sends a stay confirmation as soon as it is built. The constructor fills params with status "1",
 * the stay id and the user id, and sets the token. It then runs StayConfirmCall on the IO
 * scheduler and delivers the result on the main thread to a DownloadCompletedEvent.
 */
package app.sync;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;

import app.settings.AppPreferences;
import download.DownloadCompletedEvent;

public final class UserStayConfirmer {
   public final HashMap params = new HashMap<>();
   
   public UserStayConfirmer() {
      params.put("confirmedStatus", "1");
      params.put("id", AppPreferences.instance.getStayId());
      params.put("userId", HotelInfoPreferences.getUserId());
      HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

      (new reactive.ObservableSource<>(new StayConfirmCall(this))).subscribeOn(schedulers.IoScheduler.INSTANCE).observeOn(mainthread.SchedulerFactory.mainThread()).subscribe(new DownloadCompletedEvent());
   }
}
