package app.callbacks;

import android.content.DialogInterface;

/** Слушатель окон диалога, не выполняющий действий. */
public final class MultiClickListener implements DialogInterface.OnClickListener {
    /** Слушатель для окна базовой активности. */
    public static final MultiClickListener FIRST_INSTANCE = new MultiClickListener(0);
    /**
     * Kind 1 is one of four shared instances told apart only by kind.
     */
    public static final MultiClickListener SECOND_INSTANCE = new MultiClickListener(1);
    /** Слушатель для окна ввода отеля и города. */
    public static final MultiClickListener THIRD_INSTANCE = new MultiClickListener(2);
    /** Слушатель для окна комментариев к слайд-шоу. */
    public static final MultiClickListener FOURTH_INSTANCE = new MultiClickListener(3);

    /** Вид обработчика. */
    public final int kind;

    /** Создает новый слушатель окон диалога. */
    public MultiClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Ни один вид обработчика ничего не делает.
        switch (this.kind) {
            // No branch acts, so a click adds nothing to the dialog's own button handling.
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                break;
        }
    }
}
