/*
 * Decides, once the Play update check succeeds, whether and how to start an in-app update. When
 * the store reports an update, it asks a remote endpoint about the current package and version
 * code and reads the reply's appupdatestatus field. Status "1" starts a flexible flow with request
 * code 1001 and status "2" an immediate flow with 1002, each only if the store allows that type.
 * The activity's install state listener is registered before the flow starts, and an exception
 * logs and unregisters it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.pm.PackageInfo;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger2;

import java.net.HttpURLConnection;
import java.util.Map;

public final class AppUpdateSuccessListener implements OnSuccessListener {
	public final HotelInfoStartPageActivity activity;

	public AppUpdateSuccessListener(final HotelInfoStartPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(final Object result) {
		final AppUpdateInfo data = (AppUpdateInfo) result;
		try {
			if (data.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
				final PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				// Key sent to the server; for example, package com.example.app at version code 42
				// gives com.example.app_42.
				final String appPackageName = activity.getPackageName() + "_" + pi.versionCode;
				final ResponseData res = HttpRequestHelper.sendGetRequest("https://updates.example/rest/site/androidUpdateStatus/"
						+ appPackageName);
				if (res.getCode() == HttpURLConnection.HTTP_OK) {
					final Map<String,Object> body = res.getBody();
					if (body.get("appupdatestatus").equals("1")) {
						if (data.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
							// Records which flow was started: 1 for the flexible flow and 2 for
							// the immediate one.
							activity.pendingAsyncCount = 1;
							activity.appUpdateManager.registerListener(activity.installStateListener);
							try {
								activity.appUpdateManager.startUpdateFlowForResult(data, AppUpdateType.FLEXIBLE, activity, 1001);
							} catch (final Exception ex) {
								Logger2.error("HotelInfoStartPageActivity", "Exception!!!", ex);
								activity.unregisterInstallStateUpdListener();
							}
						}
					} else if (body.get("appupdatestatus").equals("2")) {
						if (data.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
							activity.pendingAsyncCount = 2;
							activity.appUpdateManager.registerListener(activity.installStateListener);
							activity.appUpdateManager.startUpdateFlowForResult(data, AppUpdateType.IMMEDIATE, activity, 1002);
						}
					}
				}
			}
		} catch (final Exception ex) {
			Logger2.error("HotelInfoStartPageActivity", "Exception!!!", ex);
			activity.unregisterInstallStateUpdListener();
		}
	}
}
