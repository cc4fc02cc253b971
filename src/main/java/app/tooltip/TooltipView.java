/*
 * Builds a help bubble's views from a TooltipBuilder, places it beside the anchor in a PopupWindow
 * and reports how it closed. show() runs the constructor, which builds the content and wires the
 * touch and dismiss handlers, and then showNow(), which measures the content and works out the
 * window position from the anchor's location, the builder's side and its offsets. Every way of
 * closing ends in tell(), and the told flag lets it reach the listener at most once.
 */
package app.tooltip;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A help bubble shown next to an anchor view in a PopupWindow. A tap on the bubble closes it
 * with fromUser false (the help tour goes on); a tap outside or back closes it with fromUser true.
 */
public final class TooltipView {

    /** Told once when the tooltip closes. */
    public static abstract class TooltipListener {
        public void onDismissed(TooltipView tooltip, boolean fromUser) {
        }
    }

    public final Activity activity;
    public final TooltipBuilder builder;
    public final PopupWindow popup;
    public TooltipListener listener;
    /**
     * Copied from the builder, then read by the touch interceptor at each outside touch, so
     * setCancelable takes effect while the tooltip is already shown.
     */
    public boolean cancelable;
    /**
     * Set by a tap on the bubble just before it closes, so the dismiss listener reports fromUser
     * false for that tap and true for any other close of a shown popup.
     */
    private boolean closedByTap;
    /**
     * Guards tell() so the listener is called only once, even when both dismiss() and the popup's
     * own dismiss listener reach it.
     */
    private boolean told;

    private TooltipView(Activity activity, TooltipBuilder builder, TooltipListener listener) {
        this.activity = activity;
        // applyDefaults fills in this same builder object, so the sizes and typeface read below
        // are never zero or null: unset values give a 16 sp title and 14 sp text.
        this.builder = builder.applyDefaults();
        this.listener = listener;
        this.cancelable = builder.cancelable;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        // A colour id of 0 means unset and gives the blue fallback; rounded corners, a border and
        // a shadow are each added only when the builder asks for them.
        background.setColor(color(builder.backgroundColor, 0xFF1565C0));
        if (builder.roundedCorners) {
            background.setCornerRadius(dp(8));
        }
        if (builder.borderColor != 0) {
            background.setStroke(dp(1), color(builder.borderColor, 0xFFFFFFFF));
        }
        content.setBackground(background);
        if (builder.shadow) {
            content.setElevation(dp(6));
        }
        if (builder.title != null && !builder.title.isEmpty()) {
            TextView titleView = new TextView(activity);
            titleView.setText(builder.title);
            // The title uses titleColor when set, else textColor, else white.
            titleView.setTextColor(color(builder.titleColor != 0 ? builder.titleColor : builder.textColor, 0xFFFFFFFF));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.titleSize);
            titleView.setTypeface(builder.typeface, android.graphics.Typeface.BOLD);
            content.addView(titleView);
        }
        if (builder.text != null && !builder.text.isEmpty()) {
            TextView textView = new TextView(activity);
            textView.setText(builder.text);
            textView.setTextColor(color(builder.textColor, 0xFFFFFFFF));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
            textView.setTypeface(builder.typeface);
            content.addView(textView);
        }
        content.setOnClickListener(v -> {
            // All three tap flags must be true; if any is false, a tap on the bubble does nothing
            // and the bubble closes only from outside, back or dismiss().
            if (builder.dismissOnTouch && builder.dismissOnTap && builder.cancelOnTouchInside) {
                closedByTap = true;
                dismiss(true);
            }
        });

        int width = builder.fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches reach the window only when both flags allow it, and the popup is
        // focusable in the same case, which lets the back key close it too.
        boolean outside = builder.cancelOnTouchOutside && builder.outsideTouchable;
        popup.setOutsideTouchable(outside);
        popup.setFocusable(outside);
        popup.setTouchInterceptor((v, event) -> {
            // Consuming ACTION_OUTSIDE while not cancelable stops PopupWindow from closing on an
            // outside tap; returning false leaves the default handling in place.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !this.cancelable) {
                return true;
            }
            return false;
        });
        if (builder.animated) {
            popup.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        popup.setOnDismissListener(() -> tell(!closedByTap));
    }

    /** Shows the tooltip next to builder.anchor and returns it. */
    public static TooltipView show(Activity activity, TooltipBuilder builder, TooltipListener listener) {
        TooltipView view = new TooltipView(activity, builder, listener);
        view.showNow();
        return view;
    }

    private void showNow() {
        View anchor = builder.anchor;
        // With no anchor, or with a finishing activity, nothing is shown and the listener hears a
        // close with fromUser false straight away.
        if (anchor == null || activity.isFinishing()) {
            tell(false);
            return;
        }
        View content = popup.getContentView();
        // The content is measured before it is shown, with its width capped at the window's width
        // and its height free, because the position below needs its size.
        content.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + builder.offsetX;
        int y = location[1] + builder.offsetY;
        // getAbsoluteGravity turns START/END into LEFT/RIGHT by the anchor's layout direction.
        // Example: anchor top at y 500, height 40, bubble 100 high, side START has no vertical
        // bit, so y = 500 + (40 - 100) / 2 = 470, which centres the bubble on the anchor.
        switch (Gravity.getAbsoluteGravity(builder.side(), anchor.getLayoutDirection()) & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y -= content.getMeasuredHeight();
                break;
            case Gravity.BOTTOM:
                y += anchor.getHeight();
                break;
            default:
                y += (anchor.getHeight() - content.getMeasuredHeight()) / 2;
                break;
        }
        int horizontal = Gravity.getAbsoluteGravity(builder.side(), anchor.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        // LEFT puts the bubble's right edge at the anchor's left edge and RIGHT puts its left edge
        // at the anchor's right edge; TOP and BOTTOM keep the anchor's left edge plus offsetX.
        if (horizontal == Gravity.LEFT) {
            x -= content.getMeasuredWidth();
        } else if (horizontal == Gravity.RIGHT) {
            x += anchor.getWidth();
        }
        if (builder.fullWidth) {
            x = 0;
        }
        // Negative coordinates are clamped to 0, so the bubble does not start beyond the window's
        // top or left edge.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Closes the tooltip; the listener hears of it once. */
    public void dismiss(boolean animate) {
        if (!animate) {
            // With the animation style cleared, the popup closes at once.
            popup.setAnimationStyle(0);
        }
        // If the popup is shown, its dismiss listener reports the close; otherwise tell is called
        // directly, and that does nothing when the listener was already told, for example after
        // showNow found no anchor.
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            tell(!closedByTap);
        }
    }

    private void tell(boolean fromUser) {
        if (told) {
            return;
        }
        told = true;
        if (listener != null) {
            listener.onDismissed(this, fromUser);
        }
    }

    /**
     * An id of 0 means no colour was set; an id that cannot be resolved also gives the fallback
     * instead of failing the whole tooltip.
     */
    private int color(int colorRes, int fallback) {
        if (colorRes == 0) {
            return fallback;
        }
        try {
            return ContextCompat.getColor(activity, colorRes);
        } catch (Exception e) {
            return fallback;
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels and truncates: 12 dp at density 2.0 gives
        // 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
