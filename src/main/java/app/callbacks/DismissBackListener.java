/*
 * Any dismissal of the dialog this listener is attached to calls onBackPressed on the given
 * QuestionsActivity, the same as pressing back.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;

public final class DismissBackListener implements DialogInterface.OnDismissListener {
    public final QuestionsActivity activity;

    public DismissBackListener(QuestionsActivity questionsActivity) {
        this.activity = questionsActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.onBackPressed();
    }
}
