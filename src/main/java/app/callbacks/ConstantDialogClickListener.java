/*
 * Dialog button listener whose behaviour is fixed by an integer code: code 0 dismisses the dialog
 * and every other code does nothing. The four shared instances cover codes 0 to 3, so
 * DISMISS_LISTENER is the only one with an effect.
 */
package app.callbacks;

import android.content.DialogInterface;

public class ConstantDialogClickListener implements DialogInterface.OnClickListener {
    private final int code;

    public static final ConstantDialogClickListener DISMISS_LISTENER = new ConstantDialogClickListener(0);
    public static final ConstantDialogClickListener QUESTIONS_LISTENER = new ConstantDialogClickListener(1);
    public static final ConstantDialogClickListener HOTEL_LISTENER = new ConstantDialogClickListener(2);
    public static final ConstantDialogClickListener DEFAULT_LISTENER = new ConstantDialogClickListener(3);

    public ConstantDialogClickListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Codes outside 0..3, such as 7 passed to the public constructor, reach default and are
        // ignored.
        switch(code)
        {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                // nothing to do for this dialog
                break;
            case 2:
                // nothing to do for this dialog
                break;
            default:
                // nothing to do for this dialog
                break;
        }
    }
}
