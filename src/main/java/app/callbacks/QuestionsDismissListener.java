package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;

/** Слушатель закрытия окна диалога: возвращает назад с активности вопросов. */
public final class QuestionsDismissListener implements DialogInterface.OnDismissListener {
    /** Целевая активность, для которой действуют все операции. */
    public final QuestionsActivity activity;

    /** Создает новый слушатель окон диалога для действий на активности с вопросами. */
    public QuestionsDismissListener(QuestionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Closing the dialog in any way acts like pressing back on the questions page.
        activity.onBackPressed();
    }
}
