package com.ixlerel.dev14664.app737692;

/**
 * Attribute sets that the app's own views read from their XML.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** Index 0: the panel's animation duration in ms. */
        public static final int[] SlidingPanel = { android.R.attr.duration };
    }
}
