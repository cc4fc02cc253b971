package app.callbacks;

import android.content.DialogInterface;

/** Слушатель окон диалога, не выполняющий действий. */
public final class QuestionsClickListener implements DialogInterface.OnClickListener {
    /** Слушатель для окна активности с вопросами. */
    public static final QuestionsClickListener WEB_INSTANCE = new QuestionsClickListener(0);
    /** Слушатель для окна ввода отеля и города. */
    public static final QuestionsClickListener ENTER_INSTANCE = new QuestionsClickListener(1);

    /** Вид обработчика. */
    public final int kind;

    /** Создает новый слушатель окон диалога. */
    public QuestionsClickListener(int kind) {
        // Kind only tells WEB_INSTANCE and ENTER_INSTANCE apart.
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Ни один вид обработчика ничего не делает.
        switch (kind) {
            // Neither branch acts, so a click adds nothing to the dialog's own button handling.
            case 0:
                break;
            default:
                break;
        }
    }
}
