/*
 * Static helpers for showing the app's label in the theme's accent colour. getAccentColor reads
 * colorAccent and returns -1 when the theme has none. getAppName wraps the label in a colour span
 * unless it is given -1, so passing one's result into the other falls back to the plain label.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The app's label, coloured with accentColor. -1 means no accent color is known, so the name
     * stays plain.
     */
    public static CharSequence getAppName(Context context, int accentColor) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (accentColor == -1) {
            return label;
        }
        SpannableString name = new SpannableString(label);
        // The span covers the whole label, from 0 to its length; SPAN_EXCLUSIVE_EXCLUSIVE leaves
        // text inserted at either edge uncoloured.
        name.setSpan(new ForegroundColorSpan(accentColor), 0, name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }

    /**
     * The colorAccent of the context's theme, or -1 when the theme has none.
     */
    public static int getAccentColor(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        try {
            return attrs.getColor(0, -1);
        } finally {
            // The finally block recycles the TypedArray after getColor has produced the return
            // value.
            attrs.recycle();
        }
    }
}
