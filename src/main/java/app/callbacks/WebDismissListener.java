package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

/** Слушатель закрытия окна диалога на активности с браузером. */
public final class WebDismissListener implements DialogInterface.OnDismissListener {
    /** Целевая активность, для которой действуют все операции. */
    public final WebActivity2 activity;

    /** Создает новый слушатель окон диалога для действий на активности с браузером. */
    public WebDismissListener(WebActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        WebActivity2 act = this.activity;

        // Every way the dialog can close leads here, so the browser page is left without a
        // confirmation step.
        act.exitWithoutConfirm();
    }
}
