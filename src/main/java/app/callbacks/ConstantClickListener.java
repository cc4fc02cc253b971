package app.callbacks;

import android.content.DialogInterface;

/** Слушатель окон диалога, не выполняющий действий. */
public final class ConstantClickListener implements DialogInterface.OnClickListener {
    /** Слушатель для окна активности с браузером. */
    public static final ConstantClickListener WEB_INSTANCE = new ConstantClickListener(0);
    /** Слушатель для окна ввода отеля и города. */
    public static final ConstantClickListener ENTER_INSTANCE = new ConstantClickListener(1);

    /** Вид обработчика. */
    public final int kind;

    /** Создает новый слушатель окон диалога. */
    public ConstantClickListener(int kind) {
        // Kind only tells WEB_INSTANCE and ENTER_INSTANCE apart.
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Ни один вид обработчика ничего не делает.
        switch (kind) {
            // No branch acts, so a click adds nothing to the dialog's own button handling.
            case 0:
                break;
            default:
                break;
        }
    }
}
