/*
 * Builds a hotel feedback questionnaire at runtime from the question items of the node named by
 * the "nodeId" extra. Rating questions become rows of five star buttons, text questions become
 * multi-line comment fields, and a Submit card comes last. State is kept in parallel arrays
 * indexed by question position: titles and ids are filled in onCreate, star ratings in answers and
 * text in comments, and the star listener keeps answers and the star images in step. On a fresh
 * start, answers are prefilled from the estimation saved in UserDb for the hotel id; after
 * recreation they come from the bundle written by onSaveInstanceState. Submit stores every id with
 * its value as one ObjectEstimation and goes home, unless all ratings are zero and all comments
 * are blank.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import logging.Logger;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.ObjectEstimation;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.QuestionItem;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Uses setupToolbar, showToast, goHome, bottomBarLayoutMode, isCallEnabled and
 * serviceListFragment, which are not declared here and so come from AGActionBarActivity.
 */
public class HotelInfoQuestionnaireActivity extends AGActionBarActivity {

    /**
     * Start index for the question loops and start offset for parsing star tags.
     */
    public static final int DEFAULT_INDEX = 0;
    public ScrollView questionnaireScrollView;
    /**
     * Source of the density used to turn dp sizes into pixels, and of the screen width that picks
     * the layout.
     */
    public DisplayMetrics displayMetrics3;
    /**
     * Pixel sizes set once in onCreate from density; they drive the title width, the layout choice
     * and the separator margins.
     */
    public int starSize;
    public int sidePadding;
    public int topPadding;
    public int starPadding;
    public Node hotelNode;
    /**
     * Holds up to 30 rating questions, filled from index 0 without gaps in question order; every
     * loop over it stops at the first null or empty entry.
     */
    public String[] ratingTitles = new String[30];
    public String[] textTitles = new String[10];
    /**
     * Parallel to ratingTitles: entry i is the key under which answers[i] is stored in the
     * estimation.
     */
    public String[] ratingIds = new String[30];
    public String[] textIds = new String[10];
    /**
     * starButtons[i][j] is star j (0 to 4) of rating question i; rows exist only for questions
     * that were drawn.
     */
    public ImageButton[][] starButtons = new ImageButton[30][5];
    /**
     * 0 means no rating; 1 to 5 is the number of lit stars, which is also the value saved on
     * submit.
     */
    public int[] answers = new int[30];
    /**
     * Parallel to textTitles and textIds; entries past the last drawn text question stay null.
     */
    public EditText[] commentFields = new EditText[10];
    /**
     * Text used to prefill the comment fields; it is loaded from the database or restored from the
     * saved bundle, and onSaveInstanceState refreshes it from the fields.
     */
    public String[] comments = new String[10];
    /**
     * When user taps on a star.
     */
    public View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are "i_j" as set in onCreate. A length of 3 means a one-digit question index,
            // so "7_2" gives question 7, star 2; otherwise the index has two digits, so "12_3"
            // gives question 12, star 3.
            String s = (String) v.getTag();
            String substring;
            int parentI = 0;
            int childJ = 0;
            if (s.length() == 3) {
                parentI = Integer.valueOf(s.substring(DEFAULT_INDEX, 1));
                substring = s.substring(2, 3);
            } else {
                parentI = Integer.valueOf(s.substring(DEFAULT_INDEX, 2));
                substring = s.substring(3, 4);
            }
            childJ = Integer.valueOf(substring);
            // Tapping the star that matches the current rating clears the row; any other star sets
            // the rating to that star. With answers 3, tapping star 2 (the third) greys all five
            // and stores 0, while tapping star 4 lights all five and stores 5.
            if (answers[parentI] != childJ + 1) {
                for (int i = DEFAULT_INDEX; i <= childJ; i++) {
                    starButtons[parentI][i].setImageResource(R.drawable.star24x24);
                }
                for (int i = childJ + 1; i < 5; i++) {
                    starButtons[parentI][i].setImageResource(R.drawable.stargrey24x24);
                }
                answers[parentI] = childJ + 1;
            } else {
                for (int i = 0; i < 5; i++) {
                    starButtons[parentI][i].setImageResource(R.drawable.stargrey24x24);
                }
                answers[parentI] = 0;
            }

        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_questionnaire);

        // hotelNode is set only when extras exist. The question loop below reads it, so this
        // activity needs the "nodeId" extra.
        Bundle extras = getIntent().getExtras();
        String nodeId;
        if (extras != null) {
            nodeId = extras.getString("nodeId");
            hotelNode = AppData.getInstance().getNodeById(nodeId);
        }

        // The services list fragment is created only on a fresh start, with
        // setRetainInstance(true). After recreation, the same fragment is found again by the tag
        // "777".
        if (savedInstanceState == null) {
            String storagePath = AppState.getStoragePath();
            File f = new File(storagePath + File.separator + "servicesCache.json");

            // With no usable cache file (missing or zero length) and no usable connection, there
            // is nothing to list, so calls are disabled and no fragment is added.
            if ((!f.exists() || f.length() == 0) && !AppState.isConnectionUsable()) {
                isCallEnabled = false;
            } else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = f;

                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        } else {
            // findFragmentByTag returns null when no fragment has that tag; the resulting
            // exception when setting activity is swallowed. Otherwise the retained fragment is
            // pointed back at this new activity instance.
            try {
                //Get the Fragment back here through its tag name.
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }

        setupToolbar(getResources().getString(R.string.hotel_questionnaire));

        // Separate counters fill the rating and text arrays densely from 0, each in question
        // order. Items of any other type are skipped.
        int index = DEFAULT_INDEX;
        int index2 = DEFAULT_INDEX;

        for (QuestionItem question : hotelNode.getQuestionItems()) {
            if (question.getType().equals("rating")) {
                ratingTitles[index] = question.getTitle();
                ratingIds[index] = question.getId();
                index++;
            } else if (question.getType().equals("text")) {
                textTitles[index2] = question.getTitle();
                textIds[index2] = question.getId();
                index2++;
            }
        }

        String opinionString;

        // With density 2.0, sidePadding and topPadding are 40 px, starSize is 120 px and
        // starPadding is 20 px.
        displayMetrics3 = getResources().getDisplayMetrics();
        sidePadding = topPadding = (int) (20 * displayMetrics3.density);
        starSize = (int) (60 * displayMetrics3.density);
        starPadding = (int) (10 * displayMetrics3.density);

        int orientation = getResources().getConfiguration().orientation;

        questionnaireScrollView = (ScrollView) findViewById(R.id.hotelQuestionnaireScrollView);
        if (savedInstanceState == null) { // Fresh start: reset answers and load any saved estimation.
            for (int i = 0; i < answers.length; i++) {
                answers[i] = 0;
            }

            for (int i = 0; i < comments.length; i++) {
                comments[i] = "";
            }

            // Stored values are looked up by question id. Each lookup loop stops at the first
            // empty id, and ids with no stored value keep the defaults just set.
            if (UserDb.getInstance(HotelInfoQuestionnaireActivity.this) != null) {
                ObjectEstimation ooe = UserDb.getInstance(HotelInfoQuestionnaireActivity.this).getObjectEstimation(AppPreferences.instance.getHotelId());
                if (ooe != null
                        && ooe.getEstimations() != null
                        && !ooe.getEstimations().isEmpty()
                )
                {
                    for (int i = 0; i < ratingIds.length; i++) {
                        if (ratingIds[i] != null && !ratingIds[i].isEmpty()) {
                            if (ooe.getEstimations().get(ratingIds[i]) != null) {
                                // Ratings are saved as strings such as "4" by the submit handler,
                                // so they are parsed back here. A non-numeric value would throw
                                // NumberFormatException.
                                int i2 = Integer.parseInt(ooe.getEstimations().get(ratingIds[i]).toString());
                                answers[i] = i2;
                            }
                        } else {
                            break;
                        }

                    }

                    for (int i = 0; i < textIds.length; i++) {
                        if (textIds[i] != null && !textIds[i].isEmpty()) {
                            if (ooe.getEstimations().get(textIds[i]) != null) {
                                opinionString = ooe.getEstimations().get(textIds[i]).toString();
                                comments[i] = opinionString;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } else { // Rotate case.
            // After recreation, both arrays are replaced by the saved copies. Their lengths are
            // those saved: 30 for answers and 10 for comments.
            answers = savedInstanceState.getIntArray("answers");
            comments = savedInstanceState.getStringArray("comments");
        }

        // Title width in the wide layout is the screen width less three side paddings and six star
        // widths. At 2000 px and density 2, that is 2000 - 120 - 720 = 1160 px.
        int width = displayMetrics3.widthPixels - sidePadding * 3 - starSize * 6;

        TextView textView;
        LinearLayout questionnaireLL = findViewById(R.id.hotelQuestionnaireLL);
        // The wide layout (title left, stars right, one row each) is used only when 40% of the
        // screen width exceeds six stars. At density 2, a 1080 px screen gives 432 against 720 and
        // gets the narrow layout, with a centred title above centred stars.
        if (displayMetrics3.widthPixels * 0.4f > starSize * 6) {
            for (int i = DEFAULT_INDEX; i < ratingTitles.length; i++) {
                if (ratingTitles[i] != null && !ratingTitles[i].isEmpty()) {
                    RelativeLayout truRelativeLayout;

                    // A blank spacer topPadding tall goes only above the first rating row.
                    if (i == 0) {
                        truRelativeLayout = new RelativeLayout(this);
                        truRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPadding));
                        questionnaireLL.addView(truRelativeLayout);
                    }

                    RelativeLayout rl = new RelativeLayout(this);
                    rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rl.setPadding(sidePadding, 0, sidePadding, 0);

                    textView = new TextView(this);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(16);
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setText(ratingTitles[i]);

                    RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    textView.setLayoutParams(lparam);
                    rl.addView(textView);

                    LinearLayout starsLL = new LinearLayout(this);
                    starsLL.setOrientation(LinearLayout.HORIZONTAL);
                    lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    lparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    starsLL.setLayoutParams(lparam);

                    for (int j = 0; j < 5; j++) {
                        starButtons[i][j] = new ImageButton(this);
                        // Star j is lit when answers[i] is at least j + 1, so a rating of 3 lights
                        // stars 0, 1 and 2.
                        starButtons[i][j].setImageResource(
                                answers[i] == 0 ? R.drawable.stargrey24x24 : answers[i] - 1 >= j ? R.drawable.star24x24 : R.drawable.stargrey24x24
                        );
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(starSize, starSize);
                        starButtons[i][j].setPadding(starPadding, starPadding, starPadding, starPadding);
                        starButtons[i][j].setLayoutParams(parms);
                        starButtons[i][j].setOnClickListener(starClickListener);
                        starButtons[i][j].setBackgroundColor(Color.TRANSPARENT);
                        // This tag format is what starClickListener parses. With at most 30
                        // questions, i has at most two digits.
                        starButtons[i][j].setTag(i + "_" + j);
                        // The id is (i+1)*10 + j+1, so question 2, star 4 gets 34. Because j+1
                        // never exceeds 5, ids do not collide across rows.
                        int buttonId = (i + 1) * 10 + j + 1;
                        starButtons[i][j].setId(buttonId);
                        starsLL.addView(starButtons[i][j]);
                    }

                    rl.addView(starsLL);
                    questionnaireLL.addView(rl);

                    LinearLayout separator = new LinearLayout(this);
                    separator.setOrientation(LinearLayout.HORIZONTAL);
                    separator.setBackgroundColor(Color.LTGRAY);
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    separator.setLayoutParams(parms);
                    questionnaireLL.addView(separator);
                } else break; // If we come here, then there is no more SCORE questions left.
            }
        } else {
            // Narrow layout: every row is centred, and the title sits in its own TextView above
            // the star row.
            questionnaireLL.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams parms;

            for (int i = DEFAULT_INDEX; i < ratingTitles.length; i++) {
                if (ratingTitles[i] != null && !ratingTitles[i].isEmpty()) {
                    textView = new TextView(this);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(16);
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setText(ratingTitles[i]);
                    textView.setPadding(sidePadding, topPadding, sidePadding, 0);
                    textView.setGravity(Gravity.CENTER);
                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(parms);
                    questionnaireLL.addView(textView);

                    LinearLayout starsLL = new LinearLayout(this);
                    starsLL.setOrientation(LinearLayout.HORIZONTAL);
                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    starsLL.setLayoutParams(parms);

                    for (int j = 0; j < 5; j++) {
                        starButtons[i][j] = new ImageButton(this);

                        // This is where stars are initialised
                        starButtons[i][j].setImageResource(
                                answers[i] == 0 ? R.drawable.stargrey24x24 : answers[i] - 1 >= j ? R.drawable.star24x24 : R.drawable.stargrey24x24
                        );

                        parms = new LinearLayout.LayoutParams(starSize, starSize);
                        starButtons[i][j].setPadding(starPadding, starPadding, starPadding, starPadding);
                        starButtons[i][j].setLayoutParams(parms);
                        starButtons[i][j].setOnClickListener(starClickListener);
                        starButtons[i][j].setBackgroundColor(Color.TRANSPARENT);
                        starButtons[i][j].setTag(i + "_" + j);
                        int variable = (i + 1) * 10 + j + 1;
                        starButtons[i][j].setId(variable);
                        starsLL.addView(starButtons[i][j]);
                    }
                    questionnaireLL.addView(starsLL);

                    LinearLayout truSeparator = new LinearLayout(this);
                    truSeparator.setOrientation(LinearLayout.HORIZONTAL);
                    truSeparator.setBackgroundColor(Color.LTGRAY);
                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    // The separator is pulled up by the star padding. At density 2, its top margin
                    // is 40 - 20 = 20 px.
                    parms.setMargins(0, topPadding - starPadding, 0, 0);
                    truSeparator.setLayoutParams(parms);
                    questionnaireLL.addView(truSeparator);
                } else break;
            }
        }

        // Comment fields are 150 dp tall, reduced to 100 dp in landscape.
        int commentFieldHeight = (int) (150 * displayMetrics3.density);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            commentFieldHeight = (int) (100 * displayMetrics3.density);
        }

        LinearLayout.LayoutParams parms;
        LinearLayout separator;
        RelativeLayout rl;
        // Text questions use the same width test as the ratings, so both sections share one layout
        // style.
        if (displayMetrics3.widthPixels * 0.4f > starSize * 6) {
            for (int i = DEFAULT_INDEX; i < textTitles.length; i++) {
                if (textTitles[i] != null && !textTitles[i].isEmpty()) {
                    String nextTitle = i < textTitles.length - 1 ? textTitles[i + 1] : ""; // Check if we have next question box or not to draw the line.

                    RelativeLayout truRelativeLayout;

                    // Spacer only above the first text question, as in the rating section.
                    if (i == 0) {
                        truRelativeLayout = new RelativeLayout(this);
                        truRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPadding));
                        questionnaireLL.addView(truRelativeLayout);
                    }

                    rl = new RelativeLayout(this);
                    rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rl.setPadding(sidePadding, 0, sidePadding, 0);

                    textView = new TextView(this);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(16);
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setText(textTitles[i]);

                    RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    textView.setLayoutParams(lparam);
                    rl.addView(textView);
                    questionnaireLL.addView(rl);

                    // A field is created only for each drawn text question, at the same index as
                    // its title and id. The submit handler reads these by index.
                    commentFields[i] = new EditText(this);
                    commentFields[i].setGravity(Gravity.TOP);
                    commentFields[i].setPadding(10, 0, 10, 0);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.WHITE);
                    drawable.setCornerRadius(0);
                    drawable.setStroke(1, Color.GRAY);
                    commentFields[i].setBackgroundDrawable(drawable);
                    commentFields[i].setTextColor(Color.BLACK);
                    commentFields[i].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    commentFields[i].setSingleLine(false);

                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commentFieldHeight);
                    parms.setMargins(sidePadding, topPadding, sidePadding, topPadding);
                    commentFields[i].setLayoutParams(parms);
                    tintCursor(commentFields[i]);
                    // Prefills from comments, which holds either stored text or the text saved
                    // before recreation.
                    commentFields[i].setText(comments[i]);

                    questionnaireLL.addView(commentFields[i]);

                    // A separator is drawn only when another text question follows, so none
                    // appears after the last field. With two text questions, only the first gets
                    // one; at index 9, nextTitle is "".
                    if (nextTitle != null && !nextTitle.isEmpty()) {
                        separator = new LinearLayout(this);
                        separator.setOrientation(LinearLayout.HORIZONTAL);
                        separator.setBackgroundColor(Color.LTGRAY);
                        parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        parms.setMargins(0, topPadding - starPadding, 0, 0);
                        separator.setLayoutParams(parms);
                        questionnaireLL.addView(separator);
                    }
                } else break;
            }
        } else {
            questionnaireLL.setGravity(Gravity.CENTER_HORIZONTAL);
            // Narrow variant of the text section: centred title above a full-width field, with the
            // same separator rule.
            for (int i = DEFAULT_INDEX; i < textTitles.length; i++) {
                if (textTitles[i] != null && !textTitles[i].isEmpty()) {

                    String nextTitle = i < textTitles.length - 1 ? textTitles[i + 1] : ""; // Check if we have next question box or not to draw the line.

                    textView = new TextView(this);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(16);
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setText(textTitles[i]);
                    textView.setPadding(sidePadding, topPadding, sidePadding, 0);
                    textView.setGravity(Gravity.CENTER);
                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(parms);
                    questionnaireLL.addView(textView);

                    commentFields[i] = new EditText(this);
                    commentFields[i].setGravity(Gravity.TOP);
                    commentFields[i].setPadding(10, 0, 10, 0);

                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.WHITE);
                    drawable.setCornerRadius(0);
                    drawable.setStroke(1, Color.GRAY);
                    commentFields[i].setBackgroundDrawable(drawable);
                    commentFields[i].setTextColor(Color.BLACK);
                    commentFields[i].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    commentFields[i].setSingleLine(false);

                    parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commentFieldHeight);
                    parms.setMargins(sidePadding, topPadding, sidePadding, topPadding);
                    commentFields[i].setLayoutParams(parms);
                    tintCursor(commentFields[i]);
                    commentFields[i].setText(comments[i]);

                    questionnaireLL.addView(commentFields[i]);

                    if (nextTitle != null && !nextTitle.isEmpty()) {
                        separator = new LinearLayout(this);
                        separator.setOrientation(LinearLayout.HORIZONTAL);
                        separator.setBackgroundColor(Color.LTGRAY);
                        parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        parms.setMargins(0, topPadding - starPadding, 0, 0);
                        separator.setLayoutParams(parms);
                        questionnaireLL.addView(separator);
                    }
                } else break;
            }
        }

        // Container row for the Submit card, with the side margins and a bottom margin of
        // topPadding.
        rl = new RelativeLayout(this);
        parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parms.setMargins(sidePadding, 0, sidePadding, topPadding);
        rl.setLayoutParams(parms);

        int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // When bottomBarLayoutMode exceeds 1, the button is a fixed 400 dp instead of full width,
        // with larger padding and text below.
        if (bottomBarLayoutMode > 1) buttonWidth = (int) (400 * displayMetrics3.density);

        // Draw Submit button.
        CardView cardView = new CardView(this);
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        cardView.setLayoutParams(lparam);
        cardView.setRadius(displayMetrics3.density * 8);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.color_blue));
        cardView.setUseCompatPadding(true);
        cardView.setContentPadding(
                (int) (4 * displayMetrics3.density),
                (int) (8 * displayMetrics3.density),
                (int) (4 * displayMetrics3.density),
                (int) (8 * displayMetrics3.density)
        );
        // Replaces the content padding set just above rather than adding to it.
        if (bottomBarLayoutMode > 1) {
            cardView.setContentPadding(
                    (int) (6 * displayMetrics3.density),
                    (int) (12 * displayMetrics3.density),
                    (int) (6 * displayMetrics3.density),
                    (int) (12 * displayMetrics3.density)
            );
        }
        cardView.setCardElevation(2);
        cardView.setForeground(getResources().getDrawable(R.drawable.ripple_effect_4));
        cardView.setClickable(true);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on tap if UserDb has no instance.
                if (UserDb.getInstance(HotelInfoQuestionnaireActivity.this) != null) {
                    ObjectEstimation ooe = new ObjectEstimation();
                    ooe.setObjectId(AppPreferences.instance.getHotelId());
                    // Stays true unless some rating is above 0 or some comment has non-whitespace
                    // text; an all-empty form is not saved.
                    boolean emptyKeys = true;
                    for (int i = 0; i < ratingIds.length; i++) {
                        if (ratingIds[i] != null && !ratingIds[i].isEmpty()) {
                            // Every rating id is stored, unrated ones as "0", in the string form
                            // that onCreate parses back with parseInt.
                            ooe.getEstimations().put(ratingIds[i], answers[i] + "");
                            if (answers[i] > 0) emptyKeys = false;
                        } else break;
                    }

                    for (int i = 0; i < textIds.length; i++) {
                        if (textIds[i] != null && !textIds[i].isEmpty()) {
                            // Reads the live text of the field at the same index as the id. Blank
                            // text is still stored, but it does not count as an answer.
                            ooe.getEstimations().put(textIds[i], commentFields[i].getText().toString());
                            if (!commentFields[i].getText().toString().trim().isEmpty()) emptyKeys = false;
                        } else break;
                    }

                    if (!emptyKeys) {
                        try {
                            // On success, shows thanks and returns home. If saving throws, the
                            // error is logged, a generic message is shown and the screen stays
                            // open with its input.
                            UserDb.getInstance(HotelInfoQuestionnaireActivity.this).saveObjectEstimation(ooe);

                            showToast(getResources().getString(R.string.hotel_questions_thanks));

                            goHome(v); // Return to the home screen.
                            return;
                        } catch (Exception e) {
                            Logger.error("HotelInfoQuestionnaireActivity", "Exception!!!", e);
                            showToast(getResources().getString(R.string.something_went_wrong));
                        }
                    } else {
                        showToast(getResources().getString(R.string.hotel_questions_empty));
                    }

                }
            }
        });

        // The label takes the same width as the card, so the centred text spans the button.
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView2;
        textView2 = new TextView(this);
        textView2.setGravity(Gravity.CENTER);
        textView2.setLayoutParams(textParams);
        textView2.setText(getResources().getString(R.string.submit));
        textView2.setTextSize(20);
        if (bottomBarLayoutMode > 1) textView2.setTextSize(24);
        textView2.setTextColor(Color.WHITE);

        cardView.addView(textView2);
        rl.addView(cardView);

        questionnaireLL.addView(rl);

        // The listener is registered on the root content view, so it is called on every global
        // layout pass of the window.
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardScrollListener(this, activityRootView)
        );
    }

    /**
     * Tints the cursor of the given field black through reflection; failures are ignored.
     */
    public static void tintCursor(EditText editText) {
        try {
            // Reads TextView's internal cursor resource id and its editor object, whose own field
            // holds the drawables used for the cursor.
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // Two copies of the cursor drawable are loaded and filtered to black with SRC_IN,
            // keeping their shape but replacing the colour. The array is then written into the
            // editor. If any field is missing on a platform version, the Throwable is swallowed
            // and the default cursor stays.
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Star ratings are already current in answers, because the star listener updates it on
        // every tap.
        outState.putIntArray("answers", answers);

        // Copies each field's current text into comments and stops at the first null field. Later
        // entries keep their earlier values.
        for (int i = DEFAULT_INDEX; i < commentFields.length - 1; i++) {
            if (commentFields[i] != null && commentFields[i].getText() != null
            ) {
                comments[i] = commentFields[i].getText().toString();
            } else break;
        }

        // Read back in onCreate to refill the comment fields after recreation.
        outState.putStringArray("comments", comments);
    }

}
