package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.util.TypedValue;

/**
 * Values read from the current theme.
 */
public final class ThemeUtils {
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
