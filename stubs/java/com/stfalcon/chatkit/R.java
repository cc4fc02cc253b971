/*
 * Stand-in for ChatKit's R (com.stfalcon.chatkit is not served by any Maven registry, so no R is
 * generated for it). In an app build a library's R holds the merged resource ids of the app; this
 * one looks each referenced name up in the app's R (com.cyrotia.audioguide.london.R) once, at class
 * initialisation, and holds 0 for a name the app does not define. Names referenced through
 * com.stfalcon.chatkit.R are listed here.
 */
package com.stfalcon.chatkit;

public final class R {

    private R() {
    }

    static int lookup(String type, String name) {
        try {
            Class<?> c = Class.forName("com.cyrotia.audioguide.london.R$" + type);
            return c.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    public static final class attr {
        private attr() {
        }

        public static final int fastScrollEnabled = lookup("attr", "fastScrollEnabled");
        public static final int fastScrollHorizontalThumbDrawable = lookup("attr", "fastScrollHorizontalThumbDrawable");
        public static final int fastScrollHorizontalTrackDrawable = lookup("attr", "fastScrollHorizontalTrackDrawable");
        public static final int fastScrollVerticalThumbDrawable = lookup("attr", "fastScrollVerticalThumbDrawable");
        public static final int fastScrollVerticalTrackDrawable = lookup("attr", "fastScrollVerticalTrackDrawable");
        public static final int layoutManager = lookup("attr", "layoutManager");
        public static final int reverseLayout = lookup("attr", "reverseLayout");
        public static final int siArrowPosition = lookup("attr", "siArrowPosition");
        public static final int siBorderAlpha = lookup("attr", "siBorderAlpha");
        public static final int siBorderColor = lookup("attr", "siBorderColor");
        public static final int siBorderType = lookup("attr", "siBorderType");
        public static final int siBorderWidth = lookup("attr", "siBorderWidth");
        public static final int siForeground = lookup("attr", "siForeground");
        public static final int siRadius = lookup("attr", "siRadius");
        public static final int siShape = lookup("attr", "siShape");
        public static final int siSquare = lookup("attr", "siSquare");
        public static final int siStrokeCap = lookup("attr", "siStrokeCap");
        public static final int siStrokeJoin = lookup("attr", "siStrokeJoin");
        public static final int siStrokeMiter = lookup("attr", "siStrokeMiter");
        public static final int siTriangleHeight = lookup("attr", "siTriangleHeight");
        public static final int spanCount = lookup("attr", "spanCount");
        public static final int stackFromEnd = lookup("attr", "stackFromEnd");
        public static final int umanoAnchorPoint = lookup("attr", "umanoAnchorPoint");
        public static final int umanoClipPanel = lookup("attr", "umanoClipPanel");
        public static final int umanoDragView = lookup("attr", "umanoDragView");
        public static final int umanoFadeColor = lookup("attr", "umanoFadeColor");
        public static final int umanoFlingVelocity = lookup("attr", "umanoFlingVelocity");
        public static final int umanoInitialState = lookup("attr", "umanoInitialState");
        public static final int umanoOverlay = lookup("attr", "umanoOverlay");
        public static final int umanoPanelHeight = lookup("attr", "umanoPanelHeight");
        public static final int umanoParallaxOffset = lookup("attr", "umanoParallaxOffset");
        public static final int umanoShadowHeight = lookup("attr", "umanoShadowHeight");
    }

    public static final class color {
        private color() {
        }

        public static final int color_gray_border = lookup("color", "color_gray_border");
        public static final int color_light_gray_transparent = lookup("color", "color_light_gray_transparent");
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int attractions_48 = lookup("drawable", "attractions_48");
        public static final int attractions_48_selected = lookup("drawable", "attractions_48_selected");
        public static final int eat_drink_48 = lookup("drawable", "eat_drink_48");
        public static final int ripple_effect_4 = lookup("drawable", "ripple_effect_4");
    }

    public static final class id {
        private id() {
        }

        public static final int checkbox = lookup("id", "checkbox");
        public static final int container = lookup("id", "container");
        public static final int home = lookup("id", "home");
    }
}
