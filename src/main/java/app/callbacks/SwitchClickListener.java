package app.callbacks;

import android.content.DialogInterface;

/** Слушатель окон диалога, не выполняющий действий. */
public final class SwitchClickListener implements DialogInterface.OnClickListener {
    /** Слушатель для окна активности с вопросами. */
    public static final SwitchClickListener FIRST_INSTANCE = new SwitchClickListener(0);
    /** Слушатель для окна ввода отеля и города. */
    public static final SwitchClickListener SECOND_INSTANCE = new SwitchClickListener(1);
    /** Слушатель для окна ввода отеля и города. */
    public static final SwitchClickListener THIRD_INSTANCE = new SwitchClickListener(2);

    /** Вид обработчика. */
    public final int kind;

    /** Создает новый слушатель окон диалога. */
    public SwitchClickListener(int kind) {
        // Kind only tells FIRST_INSTANCE, SECOND_INSTANCE and THIRD_INSTANCE apart.
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Ни один вид обработчика ничего не делает.
        switch (kind) {
            // None of the three branches acts, so a click adds nothing to the dialog's own button
            // handling.
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }
}
