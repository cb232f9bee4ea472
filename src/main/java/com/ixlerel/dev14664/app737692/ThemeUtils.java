package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Values read from the current theme.
 */
public final class ThemeUtils {
    private static final int DIMMED_ALPHA = 0x66;

    private ThemeUtils() {
    }

    /** The colour that the theme gives an attribute; 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The theme resource that a theme attribute names; 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of active controls: the theme's accent. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorAccent);
    }

    /** The colour of inactive controls: the active colour, dimmed. */
    public static int getSecondaryColor(Context context, int primary) {
        return Color.argb(DIMMED_ALPHA, Color.red(primary), Color.green(primary), Color.blue(primary));
    }

    /** The colorPrimary of a style. */
    public static int resolveStyleColor(Context context, int styleRes) {
        TypedArray array = context.obtainStyledAttributes(styleRes, new int[] { R.attr.colorPrimary });
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between two. */
    public static int blend(int a, int b) {
        return Color.rgb((Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
    }

    /** Whether grids widen their span count to keep columns near the reference width. */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.columnAdjustmentEnabled, value, true) && value.data != 0;
    }

    /** The width in px that a grid's minimum column count fills; 0 when the theme sets none. */
    public static int getReferenceGridWidth(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.referenceGridWidth, value, true)) {
            return 0;
        }
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }
}
