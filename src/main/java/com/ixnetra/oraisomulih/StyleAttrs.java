package com.ixnetra.oraisomulih;

/**
 * Styleable attribute arrays read by the app's custom views.
 */
public final class StyleAttrs {

    private StyleAttrs() {
    }

    public static final class StyleableIds {

        /**
         * Read by the three ScrimInsets layouts; index 0 is the scrim drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
