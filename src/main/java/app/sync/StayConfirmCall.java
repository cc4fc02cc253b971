/*
 * Posts the owner's params map to the stay confirmation endpoint when called. It reads the map at
 * call time, so the owner fills it first.
 */
package app.sync;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.concurrent.Callable;

public final class StayConfirmCall implements Callable {
   public final UserStayConfirmer owner;
   public StayConfirmCall(final UserStayConfirmer userStayConfirmer) {
      owner = userStayConfirmer;
   }
   @Override
   public final Object call() {
      return HttpRequestHelper.sendPostRequest("https://tourapp.example/rest/user/confirmUserStay", this.owner.params);
   }
}
