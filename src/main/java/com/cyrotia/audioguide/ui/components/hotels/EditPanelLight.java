/*
 * Edits either a POI's title or a free-text note and stores each as a text resource in UserDb
 * under the id given to init. init picks the mode: DEFAULT_MODE fills the editable title from the
 * POI, while any other mode shows the title read-only and loads the note from UserDb. The cleared
 * flag records that the field began empty, and both ticks use it to skip writing a still-blank
 * field. The hosting activity decides the resource kind, "journal" or "comment", and which cancel
 * closes the panel; init must run before a tick so textResourceId is set.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.poi.PoiItem;

import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.TextResource;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;

public class EditPanelLight extends LinearLayout {

    /**
     * titleText is edited in DEFAULT_MODE, titleText2 shows the title in note mode, and
     * noteEditText holds the note.
     */
    public final EditText titleText;
    public final TextView titleText2;
    public final EditText noteEditText;

    public final LinearLayout notePanel;
    public final LinearLayout titlePanel;

    /**
     * Any mode value other than this one selects note mode in init.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Key under which both ticks save; null until init runs with a non-null POI.
     */
    public String textResourceId;
    public int displayMode;

    /**
     * True when init found nothing to show and emptied the field.
     */
    public boolean cleared;

    /**
     * A null POI returns before any field is set, so the previous id, mode and cleared flag
     * remain.
     */
    public final void init(PoiItem pi, int mode, String textResourceId, int displayMode) {
        if (pi==null)
            return;

        this.textResourceId = textResourceId;
        this.displayMode = displayMode;
        this.cleared = false;

        String text = "";
        if (mode == DEFAULT_MODE) {
            text = pi.getTitle();

            // A null or whitespace-only title, e.g. "  ", empties the field, sets cleared and
            // returns before setText.
            if (text==null ||
                text.trim().isEmpty())
            {
                titleText.getText().clear();
                cleared = true;
                return;
            }

            titleText.setText(text);
        } else {
            titleText2.setText(pi.getTitle());

            // Without a note field, note mode stops after showing the title, leaving cleared
            // false.
            if (noteEditText==null)
                return;

            TextResource textResource = UserDb.getInstance(null).getTextResourceById(textResourceId);

            // The emptiness test is made on the resource's toString, while the field is filled
            // from getText1.
            if (textResource == null ||
                textResource.toString().trim().isEmpty())
            {
                noteEditText.getText().clear();
                cleared = true;
                return;
            }

            noteEditText.setText(textResource.getText1());
        }
    }

    public EditPanelLight(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.edit_panel_light, this);

        titlePanel = (LinearLayout)findViewById(R.id.titlePanel);
        notePanel = (LinearLayout)findViewById(R.id.notePanel);

        titleText = (EditText)findViewById(R.id.titleText);
        titleText2 = (TextView)findViewById(R.id.titleText2);
        noteEditText = (EditText)findViewById(R.id.noteEditText);

        ImageView menuTick = (ImageView)findViewById(R.id.menuTick);

        // Inside CustomHolderMessagesActivity the panel gets larger padding and 42dp buttons,
        // scaled by system display density; at density 2.0 that gives 84px buttons, 20px cancel
        // padding and 8px tick padding.
        if (context instanceof CustomHolderMessagesActivity) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

            ImageView cancelButton = (ImageView)findViewById(R.id.cancelButton);

            titlePanel.setPadding((int)(16F*dm.density), (int)(8F*dm.density),
                (int)(16F*dm.density), (int)(8F*dm.density));

            int padding = (int)(10F * dm.density);
            int size = (int)(42F * dm.density);

            cancelButton.getLayoutParams().width = size;
            cancelButton.getLayoutParams().height = size;
            cancelButton.setPadding(padding, padding, padding, padding);

            // The tick gets smaller padding than cancel, so its icon fills more of the same 42dp
            // box.
            padding = (int)(4F * dm.density);

            menuTick.getLayoutParams().width = size;
            menuTick.getLayoutParams().height = size;
            menuTick.setPadding(padding, padding, padding, padding);
        }

        // The tick of the title panel writes the edited title the way menuTick2 writes the note,
        // as a "title" text resource under textResourceId; the host then closes the panel.
        menuTick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleText.getText().toString();
                String kind;
                // Hosts other than the two grid activities return here with nothing saved and the
                // panel left open.
                if (context instanceof HotelInfoPOIGridActivity) {
                    kind = "journal";
                } else if (context instanceof HotelInfoPOICommentsGridActivity) {
                    kind = "comment";
                } else {
                    return;
                }
                // The write is skipped only when init emptied the field and it is still blank:
                // cleared true with "  " saves nothing, while cleared false with "" overwrites the
                // stored title with an empty one.
                if (!EditPanelLight.this.cleared || !title.trim().isEmpty()) {
                    // Any exception from the write is caught and ignored, and the host is still
                    // closed.
                    try {
                        UserDb.getInstance(null).insertOrUpdateTextResource(
                            EditPanelLight.this.textResourceId, kind, "", title, "title");
                    } catch (Exception ex) {
                    }
                }
                // The else branch can only be the comments grid, since other hosts returned
                // earlier.
                if (context instanceof HotelInfoPOIGridActivity) {
                    ((HotelInfoPOIGridActivity) context).cancel(null);
                } else {
                    ((HotelInfoPOICommentsGridActivity) context).cancel(null);
                }
            }
        });
        ((ImageButton)findViewById(R.id.menuTick2)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no note field, or a host that is neither grid activity, this tick neither
                // saves nor closes.
                if (noteEditText!=null) {
                    if (context instanceof HotelInfoPOIGridActivity) {
                        // create or update the text resource
                        if (!EditPanelLight.this.cleared ||
                            !noteEditText.getText().toString().trim().isEmpty())
                        {
                            // Same skip rule as the title tick, applied to the note text and saved
                            // as a "journal" note.
                            try {
                                UserDb.getInstance(null).insertOrUpdateTextResource(
                                    EditPanelLight.this.textResourceId,
                                    "journal",
                                    "",
                                    EditPanelLight.this.noteEditText.getText().toString(),
                                    "note"
                                );
                            } catch (Exception ex) {
                            }
                        }

                        ((HotelInfoPOIGridActivity)context).cancel(null);
                    }
                    else if (context instanceof HotelInfoPOICommentsGridActivity) {
                        // create or update the text resource
                        if (!EditPanelLight.this.cleared ||
                            !noteEditText.getText().toString().trim().isEmpty())
                        {
                            // As above, but the note is stored with kind "comment" and the
                            // comments grid is closed.
                            try {
                                UserDb.getInstance(null).insertOrUpdateTextResource(
                                    EditPanelLight.this.textResourceId,
                                    "comment",
                                    "",
                                    EditPanelLight.this.noteEditText.getText().toString(),
                                    "note"
                                );
                            } catch (Exception ex) {
                            }
                        }

                        ((HotelInfoPOICommentsGridActivity)context).cancel(null);
                    }
                }
            }
        });

    }
}
