/*
 * Builds Android dialogs from a layout holding a title, a message and up to three clickable views,
 * filled from parallel lists of names and click listeners. The convenience methods resolve strings
 * or wrap single values into those lists, then hand off to build, or to build4 for the subtitled
 * variant with no buttons. Each call overwrites the builder's public fields with the new views,
 * texts, lists and layout id. List index 0 fills the dialog_negativeButton view, index 1
 * dialog_neutralButton and index 2 dialog_positiveButton, whether that view is a Button or a plain
 * TextView.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.List;

public final class AlertDialogBuilder {

    /** Show Dialog with two buttons
     * @param context the context to be build dialog in
     * @param title    title resource id
     * @param message    message resource id
     * @param positive    positive button name resource id
     * @param negative    negative button name resource id
     * @param positiveListener    positive button listener
     * @param negativeListener    negative button listener
     * @return Dialog to be shown
     */
    public final Dialog buildFromResources(Context context, int title, int message, int positive, int negative,
                                           DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        String sTitle = ResourceProvider.getStringForCurrentLocale(title);
        String sMsg = ResourceProvider.getStringForCurrentLocale(message);
        String sOk = ResourceProvider.getStringForCurrentLocale(positive);
        String sCancel = ResourceProvider.getStringForCurrentLocale(negative);

        layoutId = R.layout.alert_dialog;
        return buildWithTwoButtons(context, sTitle, sMsg, sOk, sCancel, positiveListener, negativeListener, R.layout.alert_dialog);
    }

    /** Show Dialog with one positive button
     * @param context the context to be build dialog in
     * @param title    title resource id
     * @param message    message resource id
     * @param positive    positive button name resource id
     * @param positiveListener    positive button listener
     * @return Dialog to be shown
     */
    public final Dialog buildFromResourceIds(Context context, int title, int message, int positive, DialogInterface.OnClickListener positiveListener) {
        // Unlike buildFromResources, each id is resolved through the provider instance with the
        // caller's context.
        ResourceProvider rsProv = ResourceProvider.getInstance();

        String sTitle = rsProv.getPackageLocaleResource(context, title);
        String sMsg = rsProv.getPackageLocaleResource(context, message);
        String sOk = rsProv.getPackageLocaleResource(context, positive);
        return buildWithPositive(context, sTitle, sMsg, sOk, positiveListener);

    }


    /** Show Dialog with one positive button
     * @param context the context to be build dialog in
     * @param title    title String
     * @param message    message String
     * @param positive    positive button name
     * @param positiveListener    positive button listener
     * @return Dialog to be shown
     */
    public final Dialog buildWithPositive(Context context, String title, String message, String positive, DialogInterface.OnClickListener positiveListener) {
        // A null name or listener makes its list null, so build hides the buttons and wires no
        // click. Otherwise the single entry sits at index 0 and appears on the
        // dialog_negativeButton view, and the other two views keep the visibility the layout gives
        // them.
        List<String> listOfStrings = new ArrayList<>(1);
        if (positive == null) {
            listOfStrings = null;
        } else listOfStrings.add(positive);
        List<DialogInterface.OnClickListener> listOfListeners = new ArrayList<>(1);
        if (positiveListener == null) {
            listOfListeners = null;
        } else listOfListeners.add(positiveListener);

        layoutId = R.layout.alert_dialog;

        return build(context, title, message, listOfStrings, listOfListeners, R.layout.alert_dialog);

    }

    /** Show Dialog with one positive button
     * @param context the context to be build dialog in
     * @param title    title String
     * @param message    message String
     * @param positive    positive button name
     * @param positiveListener    positive button listener
     * @param layout    layout resource id
     * @return Dialog to be shown
     */
    public final Dialog buildWithPositiveLayout(Context context, String title, String message, String positive, DialogInterface.OnClickListener positiveListener, int layout) {
        List<String> listOfStrings = new ArrayList<>(1);
        if (positive == null) {
            listOfStrings = null;
        } else listOfStrings.add(positive);
        // The listener is added even when null, so this list is never null; a null entry makes the
        // click only cancel the dialog.
        List<DialogInterface.OnClickListener> listOfListeners = new ArrayList<>(1);
        listOfListeners.add(positiveListener);
        return build(context, title, message, listOfStrings, listOfListeners, layout);
    }

/** Show Dialog with two buttons
 * @param context the context to be build dialog in
 * @param title    title String
 * @param message    message String
 * @param positive    positive button name
 * @param negative    negative button name
 * @param positiveListener    positive button listener
 * @param negativeListener    negative button listener
 * @param layoutId    layout resource id
 * @return Dialog to be shown
 */
    public final Dialog buildWithTwoButtons(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, int layoutId) {
        // The positive pair sits at index 0 and the negative pair at index 1, so build shows them
        // on the dialog_negativeButton and dialog_neutralButton views and passes BUTTON_NEGATIVE
        // and BUTTON_NEUTRAL as the which value. The dialog_positiveButton view is left as the
        // layout defines it.
        List<String> listOfStrings = new ArrayList<>(2);
        listOfStrings.add(positive);
        listOfStrings.add(negative);
        List<DialogInterface.OnClickListener> listOfListeners = new ArrayList<>(2);
        listOfListeners.add(positiveListener);
        listOfListeners.add(negativeListener);
        return build(context, title, message, listOfStrings, listOfListeners, layoutId);
    }

/** Show Dialog with title, subtitle and message and all buttons hidden
 * @param context the context to be build dialog in
 * @param title    title String
 * @param subTitle    subtitle String
 * @param message    message String
 * @return Dialog to be shown
 */
    public final Dialog buildTitled(Context context, String title, String subTitle, String message) {
        // The empty name and empty listener list are never shown, because build4 hides every
        // button view whatever lists it receives.
        String okButton = "";
        List<String> listOfStrings = new ArrayList<>(1);
        listOfStrings.add(okButton);
        List<DialogInterface.OnClickListener> listOfListeners = new ArrayList<>(1);
        layoutId = R.layout.alert_dialog_4;
        return build4(context, title, subTitle, message, listOfStrings, listOfListeners, layoutId);
    }

    /**
     * Inflates layout, sets title and message, and wires the button slots from the parallel lists.
     * buttonNames and listeners are kept in fields and read again when a view is clicked, so a
     * later build call changes which listener an already shown dialog runs. Unlike build4, it does
     * not cancel an earlier dialog and does not set the dialog field.
     */
    public final Dialog build(Context context, String title, String message, List<String> buttonNames, List<DialogInterface.OnClickListener> listeners, final int layout) {
        this.listeners = listeners;
        this.title = title;
        this.message = message;
        this.buttonNames = buttonNames;

        // Cleared first so that references from the previous layout don't linger when the new
        // layout lacks one of the ids, since a missing view fails both instanceof tests below.
        negativeButton = null;
        neutralButton = null;
        positiveButton = null;

        negativeText = null;
        neutralText = null;
        positiveText = null;

        Dialog dialog = new Dialog(context);
        // A window feature must be requested before setContentView; Android throws if it is
        // requested after the content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        layoutId = layout;

        dialog.setCancelable(true);

        TextView mainView = (TextView) dialog.findViewById(R.id.dialog_title);
        titleView = mainView;

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_text);
        messageView = textView;

        // Button extends TextView, so the Button test must come first, or a Button would land in
        // the text field. findViewById returns null for a missing id, which fails both tests and
        // leaves both fields null.
        if (dialog.findViewById(R.id.dialog_negativeButton) instanceof Button)
            negativeButton = (Button) dialog.findViewById(R.id.dialog_negativeButton);
        else if (dialog.findViewById(R.id.dialog_negativeButton) instanceof TextView)
            negativeText = (TextView) dialog.findViewById(R.id.dialog_negativeButton);
        if (dialog.findViewById(R.id.dialog_neutralButton) instanceof Button)
            neutralButton = (Button) dialog.findViewById(R.id.dialog_neutralButton);
        else if (dialog.findViewById(R.id.dialog_neutralButton) instanceof TextView)
            neutralText = (TextView) dialog.findViewById(R.id.dialog_neutralButton);
        if (dialog.findViewById(R.id.dialog_positiveButton) instanceof Button)
            positiveButton = (Button) dialog.findViewById(R.id.dialog_positiveButton);
        else if (dialog.findViewById(R.id.dialog_positiveButton) instanceof TextView)
            positiveText = (TextView) dialog.findViewById(R.id.dialog_positiveButton);

        // A null or whitespace-only title hides the title view; for example, "  " trims to empty.
        if ((title == null) || title.trim().isEmpty())
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);

        if (message == null)
            messageView.setVisibility(View.GONE);
        else {
            // True only when the last '?' is the final character. For "Quit?", length is 5 and
            // lastIndexOf is 4, and 4 > 3 picks the question icon. For "Why? No", 3 > 5 is false,
            // which picks the information icon. The icon goes on the left of the title view, not
            // the message.
            final boolean ques = (message.lastIndexOf("?") > message.length() - 2);
            Resources resources = AGApplication.g.getResources();
            Drawable image = resources.getDrawable(ques ? R.drawable.question : R.drawable.information);
            titleView.setCompoundDrawables(image, null, null, null);
            messageView.setText(message);
        }

        // If either list is null, no click is wired. The Button fields are hidden directly, the
        // TextView fields only when found, and the dialog returns at once.
        if ((buttonNames == null) || (listeners == null)) {
            negativeButton.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            if (negativeText != null) negativeText.setVisibility(View.GONE);
            if (neutralText != null) neutralText.setVisibility(View.GONE);
            if (positiveText != null) positiveText.setVisibility(View.GONE);
            return dialog;
        }

        // Index 0 drives the negative slot. The listener runs before cancel, so the dialog is
        // still showing while it executes, and a null entry makes the click only cancel the
        // dialog.
        if ((buttonNames.size() > 0) && (listeners.size() > 0)) {
            if (negativeButton != null) {
                negativeButton.setText(buttonNames.get(0));
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener comes from the field at click time, not from the list
                        // argument captured when the dialog was built.
                        if (AlertDialogBuilder.this.listeners.get(0) != null) AlertDialogBuilder.this.listeners.get(0).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.cancel();
                    }
                });
                negativeButton.setVisibility(View.VISIBLE);
            } else if (negativeText != null) {
                negativeText.setText(buttonNames.get(0));
                negativeText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AlertDialogBuilder.this.listeners.get(0) != null) AlertDialogBuilder.this.listeners.get(0).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.cancel();
                    }
                });
                negativeText.setVisibility(View.VISIBLE);
            }
        }

        // Both lists need at least two entries. With the one-entry lists from buildWithPositive
        // this block is skipped, and the neutral view keeps its layout visibility.
        if ((buttonNames.size() > 1) && (listeners.size() > 1)) {
            if (neutralButton != null) {
                neutralButton.setText(buttonNames.get(1));
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AlertDialogBuilder.this.listeners.get(1) != null) AlertDialogBuilder.this.listeners.get(1).onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        dialog.cancel();
                    }
                });
                neutralButton.setVisibility(View.VISIBLE);
            } else if (neutralText != null) {
                neutralText.setText(buttonNames.get(1));
                neutralText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AlertDialogBuilder.this.listeners.get(1) != null) AlertDialogBuilder.this.listeners.get(1).onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        dialog.cancel();
                    }
                });
                neutralText.setVisibility(View.VISIBLE);
            }
        }

        // The positive slot reads index 2 and is wired only when listeners holds more than two
        // entries. None of the convenience methods here build such a list, so their dialogs leave
        // this view as the layout defines it.
        if ((buttonNames.size() > 0) && (listeners.size() > 2)) {
            if (positiveButton != null) {
                positiveButton.setText(buttonNames.get(2));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AlertDialogBuilder.this.listeners.get(2) != null) AlertDialogBuilder.this.listeners.get(2).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.cancel();
                    }
                });
                positiveButton.setVisibility(View.VISIBLE);
            } else if (positiveText != null) {
                positiveText.setText(buttonNames.get(2));
                positiveText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AlertDialogBuilder.this.listeners.get(2) != null) AlertDialogBuilder.this.listeners.get(2).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.cancel();
                    }
                });
                positiveText.setVisibility(View.VISIBLE);
            }
        }
        return dialog;
    }

    /**
     * Builds the subtitled variant. initDialog cancels any dialog it built before and clears the
     * view references and listeners, then alert_dialog_4 is inflated with title, subtitle and
     * message, and every button view is hidden. Unlike build, only a null title hides the title
     * view, so a blank title stays visible as empty text, and listeners remains null after this
     * call.
     */
    private Dialog build4(Context context, String title, String subTitle, String message, List<String> buttonNames, List<DialogInterface.OnClickListener> listeners, final int layout) {
        final Dialog dialog = initDialog(context, layout);
        this.title = title;
        this.message = message;
        this.buttonNames = buttonNames;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_4);
        layoutId = R.layout.alert_dialog_4;
        dialog.setCancelable(true);

        TextView mainView = (TextView) dialog.findViewById(R.id.dialog_title);
        titleView = mainView;
        TextView subTitleView= (TextView) dialog.findViewById(R.id.dialog_title_2);
        this.subtitleView = subTitleView;
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_text);
        messageView = textView;

        if (dialog.findViewById(R.id.dialog_negativeButton) instanceof Button){
            negativeButton = (Button) dialog.findViewById(R.id.dialog_negativeButton);
        } else if (dialog.findViewById(R.id.dialog_negativeButton) instanceof TextView){
            negativeText = (TextView) dialog.findViewById(R.id.dialog_negativeButton);
        }
        if (dialog.findViewById(R.id.dialog_neutralButton) instanceof Button){
            neutralButton = (Button) dialog.findViewById(R.id.dialog_neutralButton);
        }else if (dialog.findViewById(R.id.dialog_neutralButton) instanceof TextView){
            neutralText = (TextView) dialog.findViewById(R.id.dialog_neutralButton);
        }
        if (dialog.findViewById(R.id.dialog_positiveButton) instanceof Button){
            positiveButton = (Button) dialog.findViewById(R.id.dialog_positiveButton);
        } else if (dialog.findViewById(R.id.dialog_positiveButton) instanceof TextView){
            positiveText = (TextView) dialog.findViewById(R.id.dialog_positiveButton);
        }
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        if (subTitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(subTitle);
        }

        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            // Uses the same ends-with-'?' test as build to choose between the question and
            // information icons on the title view.
            final boolean ques = (message.lastIndexOf("?") > message.length() - 2);
            Resources resources = AGApplication.g.getResources();
            Drawable image = resources.getDrawable(ques ? R.drawable.question : R.drawable.information);

            titleView.setCompoundDrawables(image, null, null, null);
            messageView.setText(message);
        }

        // Buttons are hidden whatever lists were passed in, so a dialog from this path has no
        // clickable button.
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        if (negativeText!=null) negativeText.setVisibility(View.GONE);
        if (neutralText!=null) neutralText.setVisibility(View.GONE);
        if (positiveText!=null) positiveText.setVisibility(View.GONE);

        return dialog;
    }

    /**
     * Set only by initDialog, which build4 uses; build keeps its dialog in a local variable and
     * leaves this field unchanged.
     */
    public Dialog dialog;

    /**
     * These hold the views and values of the most recent build or build4 call, and each call
     * overwrites them.
     */
    public TextView titleView;
    public TextView subtitleView;
    public TextView messageView;
    public String title, message;

    public Button negativeButton;
    public Button neutralButton;
    public Button positiveButton;

    public TextView negativeText;
    public TextView neutralText;
    public TextView positiveText;

    /**
     * Parallel lists, where entry i of buttonNames labels the view whose click calls entry i of
     * listeners.
     */
    public List<String> buttonNames;
    public List<DialogInterface.OnClickListener> listeners;
    /**
     * Layout resource of the last built dialog; some convenience methods set it before build
     * assigns it again.
     */
    public int layoutId;

    /**
     * Cancels the dialog previously stored in the field, if any, and resets the view references
     * and listeners. It then creates a new Dialog, stores it in the dialog field and returns it.
     */
    private Dialog initDialog(Context context, int resourceId) {
        if (dialog != null) {
            dialog.cancel();
        }
        negativeButton = null;
        neutralButton = null;
        positiveButton = null;

        negativeText = null;
        neutralText = null;
        positiveText = null;

        listeners = null;

        dialog = new Dialog(context);

        return dialog;
    }

    /** The shared builder. */
    public static final AlertDialogBuilder instance = new AlertDialogBuilder();

}
