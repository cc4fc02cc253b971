/*
 * Runs an animated intro screen of three circles that offers three destinations. onResume hides
 * the icons, labels and coloured overlays, then slides the three main circles in. As each slide-in
 * ends, that circle's label, icon ring and icon fade in. Taps are ignored until all three
 * slide-ins have ended. A tap grows the chosen circle, and when the growth ends the activity shows
 * its overlay and opens a web page or the hotel info start page. onStart may also show an
 * information dialog, based on two stored preferences.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import app.animation.AnimationEndAdapter;
import app.dialog.AlertDialogBuilder;
import app.callbacks.NoOpClickListener2;
import app.callbacks.NoOpDismissListener2;
import app.callbacks.PartnerLinkCancelListener;
import app.callbacks.ViewReleasingActivity;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import logging.Logger2;
import app.settings.AppPreferences;

import java.util.HashMap;
import java.util.Locale;

public class AnimatedIntroActivity extends ViewReleasingActivity
{
    public View               iconCircle1;
    public View               iconCircle2;
    public View               iconCircle3;

    public View               mainCircle1;
    public View               mainCircle2;
    public View               mainCircle3;

    public View               icon1;
    public View               icon2;
    public View               icon3;

    public View               text1;
    public View               text2;
    public TextView           text3;

    public View               layout1;
    public View               layout2;
    public View               layout3;

    /**
     * Shared by all three circles. Each click handler installs its own end listener before
     * starting it, so the listener set by the most recent tap is the one that runs.
     */
    public Animation          growAnimation;
    public Animation          moveInCircle1Animation;
    public Animation          moveInCircle2Animation;
    public Animation          moveInCircle3Animation;
    /**
     * A single instance is started on a circle's label, ring and icon together, so the three fade
     * in in step.
     */
    public Animation          alphaAppearAnimation;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animated_intro);

        // Loaded once per creation and reused each time onResume replays the intro; end listeners
        // are attached in onResume and in the click handlers.
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);
        moveInCircle1Animation = AnimationUtils.loadAnimation(this, R.anim.move_in_circle1);
        moveInCircle2Animation = AnimationUtils.loadAnimation(this, R.anim.move_in_circle2);
        moveInCircle3Animation = AnimationUtils.loadAnimation(this, R.anim.move_in_circle3);
        AnimationUtils.loadAnimation(this, R.anim.move_in_circle4);
        alphaAppearAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_appear);

        mainCircle1 = findViewById(R.id.mainCircle1);
        mainCircle2 = findViewById(R.id.mainCircle2);
        mainCircle3 = findViewById(R.id.mainCircle3);

        iconCircle1 = findViewById(R.id.iconCircle1);
        iconCircle2 = findViewById(R.id.iconCircle2);
        iconCircle3 = findViewById(R.id.iconCircle3);

        icon1 = findViewById(R.id.icon1);
        icon2 = findViewById(R.id.icon2);
        icon3 = findViewById(R.id.icon3);

        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);

        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout3 = findViewById(R.id.layout3);

        // Russian labels get a smaller third-label size on narrow screens. This check uses the
        // app's stored language, while the click handlers use the device locale.
        if (AppPreferences.instance.getCurrentLanguage().equals("ru")) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts pixels to dp. For example, 1080 px at density 3.0 gives 360 dp, which is
            // under 380 in portrait, so the text size becomes 22 sp.
            float dpWidth = metrics.widthPixels / metrics.density;

            switch (getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:

                    if (dpWidth < 800.0f) {
                        // setTextSize(float) takes scaled-pixel units.
                        text3.setTextSize(22);
                    }
                    break;

                case Configuration.ORIENTATION_PORTRAIT:

                    if (dpWidth < 380.0f) {
                        text3.setTextSize(22);
                    }
                    break;
            }

        }

    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // The dialog shows only when a "hidAndCid" value is stored and no hotel id is set yet.
        if (AppPreferences.instance.getStringPreference("hidAndCid") != null && AppPreferences.instance.getHotelId() == null) {

            try
            {
                // The OK button's listener is a no-op, and the dialog's dismiss listener is too.
                Dialog webErrorDialog = AlertDialogBuilder.instance.buildWithPositive(this,
                        getString(R.string.information), getString(R.string.new_infopartner),
                        getString(R.string.dialog_ok), new NoOpClickListener2());

                webErrorDialog.setOnDismissListener(new NoOpDismissListener2());

                // Cancelling the dialog (allowed by setCancelable below) is passed to a listener
                // that is given this activity.
                webErrorDialog.setOnCancelListener(new PartnerLinkCancelListener(this));

                webErrorDialog.setCancelable(true);

                webErrorDialog.show();
            }
            catch (Exception | Error e)
            {
                // If building or showing the dialog throws, the stored "hidAndCid" value is
                // cleared, so the condition above is false on the next onStart and no retry
                // happens.
                AppPreferences.instance.setString("hidAndCid", null);
                Logger2.error("WebActivity2", "Exception!!!", e);
            }
        }

    }

    /**
     * Has a View parameter so it can be bound as a layout click handler. It only hides the three
     * coloured overlays that the click handlers reveal.
     */
    public void hideColors(View view)
    {
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
    }

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();

        // After the normal back handling, this also finishes the activities below this one in the
        // task that share its affinity.
        finishAffinity();
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Everything except the main circles is hidden before the slide-ins restart. Coming back
        // to this screen therefore replays the whole intro instead of showing the final state.
        text1.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);
        text3.setVisibility(View.GONE);

        iconCircle1.setVisibility(View.GONE);
        iconCircle2.setVisibility(View.GONE);
        iconCircle3.setVisibility(View.GONE);

        icon1.setVisibility(View.GONE);
        icon2.setVisibility(View.GONE);
        icon3.setVisibility(View.GONE);

        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);

        // Reveals circle 1's label, ring and icon only when its slide-in ends. The two listeners
        // below do the same for circles 2 and 3.
        moveInCircle1Animation.setAnimationListener(new AnimationEndAdapter()
        {
            @Override
            public final void onAnimationEnd(Animation animation)
            {
                text1.setVisibility(View.VISIBLE);
                iconCircle1.setVisibility(View.VISIBLE);
                icon1.setVisibility(View.VISIBLE);

                text1.startAnimation(alphaAppearAnimation);
                iconCircle1.startAnimation(alphaAppearAnimation);
                icon1.startAnimation(alphaAppearAnimation);

            }
        });
        moveInCircle2Animation.setAnimationListener(new AnimationEndAdapter()
        {
            @Override
            public final void onAnimationEnd(Animation animation)
            {
                text2.setVisibility(View.VISIBLE);
                iconCircle2.setVisibility(View.VISIBLE);
                icon2.setVisibility(View.VISIBLE);

                text2.startAnimation(alphaAppearAnimation);
                iconCircle2.startAnimation(alphaAppearAnimation);
                icon2.startAnimation(alphaAppearAnimation);

            }
        });
        moveInCircle3Animation.setAnimationListener(new AnimationEndAdapter()
        {
            @Override
            public final void onAnimationEnd(Animation animation)
            {
                text3.setVisibility(View.VISIBLE);
                iconCircle3.setVisibility(View.VISIBLE);
                icon3.setVisibility(View.VISIBLE);

                text3.startAnimation(alphaAppearAnimation);
                iconCircle3.startAnimation(alphaAppearAnimation);
                icon3.startAnimation(alphaAppearAnimation);

            }
        });

        // All three slide-ins start at once; any stagger between them comes from the animation
        // resources.
        mainCircle1.startAnimation(moveInCircle1Animation);
        mainCircle2.startAnimation(moveInCircle2Animation);
        mainCircle3.startAnimation(moveInCircle3Animation);
    }

    public void view1Click(View view)
    {
        // Taps are accepted only after all three slide-ins have ended, so a grow cannot start
        // while the intro is still playing.
        if ((moveInCircle1Animation.hasEnded() && moveInCircle2Animation.hasEnded() && moveInCircle3Animation.hasEnded())) {

            // Raised first so the growing circle draws over its neighbours.
            mainCircle1.bringToFront();

            growAnimation.setAnimationListener(new AnimationEndAdapter()
            {
                @Override
                public final void onAnimationEnd(Animation animation)
                {
                    icon1.bringToFront();
                    text1.bringToFront();

                    // The overlay is raised after the icon and label so that it ends up on top of
                    // them.
                    layout1.bringToFront();

                    layout1.setVisibility(View.VISIBLE);

                    // Any device language other than "ru" or "de" falls back to "en". For example,
                    // "fr" becomes "en", while "de" is kept and used in the portal path.
                    String currentLanguage = Locale.getDefault().getLanguage();

                    if (!("ru".equals(currentLanguage) || "de".equals(currentLanguage))) {
                        currentLanguage = "en";
                    }

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("key_url", "https://portal.example/" + currentLanguage + "/");
                    params.put("title", AnimatedIntroActivity.this.getString(R.string.intro_mypersonal_guide));
                    params.put("key_hide_toolbar", true);
                    params.put("key_no_zoom", true);
                    // The URL, title and display flags are passed as a parameter map to the
                    // inherited openActivityNode, targeting the ".WebActivity2" node.
                    AnimatedIntroActivity.this.openActivityNode(".WebActivity2", params);
                    // Zero means no enter animation; the intro itself fades out.
                    AnimatedIntroActivity.this.overridePendingTransition(0, R.anim.alpha_disappear);

                }
            });

            mainCircle1.startAnimation(growAnimation);
        }
    }

    public void view2Click(View view)
    {
        if ((moveInCircle1Animation.hasEnded() && moveInCircle2Animation.hasEnded() && moveInCircle3Animation.hasEnded())) {

            // Circles 2 and 3 need a user id from hotel preferences. While it is still empty, the
            // tap only shows a "wait for load" toast and no animation starts.
            if (HotelInfoPreferences.getUserId().isEmpty()) {
                Toast.makeText(AnimatedIntroActivity.this, R.string.wait_for_load, Toast.LENGTH_LONG).show();
                return;
            }

            mainCircle2.bringToFront();

            growAnimation.setAnimationListener(new AnimationEndAdapter()
            {
                @Override
                public final void onAnimationEnd(Animation animation)
                {
                    icon2.bringToFront();
                    text2.bringToFront();

                    layout2.bringToFront();

                    layout2.setVisibility(View.VISIBLE);

                    String currentLanguage = Locale.getDefault().getLanguage();

                    if (!("ru".equals(currentLanguage) || "de".equals(currentLanguage))) {
                        currentLanguage = "en";
                    }

                    // Read again when the growth ends rather than reused from the check, so the
                    // URL gets the id stored at that moment.
                    String userId = HotelInfoPreferences.getUserId();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("key_url", "panel.portal.example/v2/#/mob?u=" + userId);
                    params.put("title", AnimatedIntroActivity.this.getString(R.string.intro_i_have_my_app));
                    params.put("hideToolbar", "true");
                    params.put("key_no_zoom", true);
                    params.put("key_hide_toolbar", true);
                    AnimatedIntroActivity.this.openActivityNode(".WebActivity2", params);
                    AnimatedIntroActivity.this.overridePendingTransition(0, R.anim.alpha_disappear);

                }
            });

            mainCircle2.startAnimation(growAnimation);
        }
    }

    public void view3Click(View view)
    {
        if ((moveInCircle1Animation.hasEnded() && moveInCircle2Animation.hasEnded() && moveInCircle3Animation.hasEnded())) {

            if (HotelInfoPreferences.getUserId().isEmpty()) {
                Toast.makeText(AnimatedIntroActivity.this, R.string.wait_for_load, Toast.LENGTH_LONG).show();
                return;
            }

            mainCircle3.bringToFront();

            growAnimation.setAnimationListener(new AnimationEndAdapter()
            {
                @Override
                public final void onAnimationEnd(Animation animation)
                {
                    icon3.bringToFront();
                    text3.bringToFront();

                    layout3.bringToFront();
                    layout3.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(AnimatedIntroActivity.this, HotelInfoStartPageActivity.class);
                    Bundle bundle = new Bundle();
                    // Tells the hotel info start page it was opened from a menu-style entry point.
                    bundle.putBoolean("isFromMenu", true);
                    intent.putExtras(bundle);
                    AnimatedIntroActivity.this.startActivity(intent);
                    AnimatedIntroActivity.this.overridePendingTransition(0, R.anim.alpha_disappear);

                }
            });

            mainCircle3.startAnimation(growAnimation);
        }
    }
}
