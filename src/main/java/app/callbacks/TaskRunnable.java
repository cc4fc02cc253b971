/*
 * For kind 0, asks the server whether a new partner is ready for a WebActivity2 and may stop the
 * given HandlerThread; other kinds do nothing. The request carries the stored hotel-info token.
 * Once the response is in, the loading layout, if any, is hidden on the UI thread. On HTTP 200, a
 * missing or false "found" flag quits the thread through the UI thread. A true flag shows an
 * information dialog with an OK button, and the thread quits when that dialog is dismissed.
 */
package app.callbacks;

import android.app.Dialog;
import android.os.HandlerThread;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.Map;

import app.dialog.AlertDialogBuilder;
import logging.Logger2;

/** Задача: проверка нового партнёра на сервере или передача кадра в VideoFileRenderer. */
public final class TaskRunnable implements Runnable {
    /** Вид обработчика. */
    public final int kind;
    /** Связываемые объекты (вид связываемых объектов зависит от типа обработчика). */
    public final Object target;
    /** Связываемые объекты (вид связываемых объектов зависит от типа обработчика). */
    public final Object layout;
    /** Связываемые объекты (вид связываемых объектов зависит от типа обработчика). */
    public final Object thread;

    /** Создает новую задачу. */
    public TaskRunnable(Object target, Object layout, Object thread, int kind) {
        this.kind = kind;
        this.target = target;
        this.layout = layout;
        this.thread = thread;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The untyped fields must hold a WebActivity2, a RelativeLayout (null allowed) and
                // a HandlerThread for kind 0, or these casts throw.
                WebActivity2 act = (WebActivity2) target;
                RelativeLayout loadLayout = (RelativeLayout) layout;
                HandlerThread executionThread = (HandlerThread) thread;

                try {
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseData partnerInfo = HttpRequestHelper.sendGetRequestInOwnThread("https://service.example/rest/qrresolver/checkNewPartner");

                    if (loadLayout != null) {
                        try {
                            // Views may only be changed on the UI thread, so the hide is posted
                            // through act.activity; a failure there is logged and the check goes
                            // on.
                            act.activity.runOnUiThread(() -> loadLayout.setVisibility(View.GONE));
                        } catch (Exception e) {
                            Logger2.error("WebActivity2", "Exception!!!", e);
                        }
                    }

                    // A null response or any code other than 200 shows nothing and leaves the
                    // thread running.
                    if (partnerInfo != null && partnerInfo.getCode() == 200) {
                        Map<String, Object> body = partnerInfo.getBody();
                        // The null checks come before the unboxing cast, so a missing body or key
                        // counts as not found. Example: {"found": false} and {} both quit the
                        // thread, while {"found": true} shows the dialog.
                        if (body == null || body.get("found") == null || !(boolean) body.get("found")) {
                            try {
                                act.activity.runOnUiThread(() -> executionThread.quit());
                            } catch (Exception e) {
                                Logger2.error("WebActivity2", "Exception!!!", e);
                            }
                        } else {
                            try {
                                // The OK handler is empty; what matters is that the dialog closes,
                                // because dismissal quits the thread below.
                                Dialog dialog = AlertDialogBuilder.instance.buildWithPositive(
                                        act,
                                        act.getString(R.string.information),
                                        act.getString(R.string.partner_not_ready),
                                        act.getString(R.string.dialog_ok),
                                        (dialog1, which) -> { });

                                // Quitting on dismiss covers OK and every other way the dialog can
                                // close.
                                dialog.setOnDismissListener(dialog1 -> executionThread.quit());
                                dialog.show();
                            } catch (Exception | Error e) {
                                Logger2.error("WebActivity2", "Exception!!!", e);
                            }
                        }
                    }
                } catch (Exception | Error e) {
                    // A failure in the request or its handling is only logged; this path does not
                    // quit the thread.
                    Logger2.error("WebActivity2", "Exception!!!", e);
                }

                break;
            default:
                break;
        }
    }
}
