/*
 * Checks that SlidingPanel takes its duration from the android:duration attribute of the set it is
 * built with, and falls back to 300 when the set has none.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    @Test
    public void readsItsDurationFromTheLayoutOr300() {
        // A set-up HomeActivity serves only as the context both panels are built with.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SlidingPanel timed = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "500").build());
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(500, (int) ReflectionHelpers.getField(timed, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
    }
}
