/*
 * Checks that a click on the home list starts the screen listed at that position.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void tappingAListedScreenOpensIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        int position = 1;
        // performItemClick gets no row view here and passes the position as the id; row 1 is
        // expected to open the class asserted below.
        list.performItemClick(null, position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Facebook_1589381543_a0b829e53e.class.getName(), started.getComponent().getClassName());
    }
}
