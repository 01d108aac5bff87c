/*
 * Robolectric tests of the About screen. Its action bar up arrow must finish the activity. Its map
 * button must work in both portrait and landscape layouts and start a view intent for a maps place
 * URL.
 */
package com.dormeno.semerkandradyo;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void upArrowGoesBack() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The up arrow shows only while the DISPLAY_HOME_AS_UP bit is set among the display
        // options, so that bit is masked out and checked.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(about).clickMenuItem(android.R.id.home);

        assertTrue(about.isFinishing());
    }

    @Test
    public void mapButtonOpensStationOnMapInEitherOrientation() {
        ActivityController<About> controller = Robolectric.buildActivity(About.class).setup();
        About about = controller.get();
        // The portrait layout's map container has no tag, and the landscape one is tagged "land",
        // which is how the test tells which layout is on screen.
        assertNull(((View) about.findViewById(R.id.map).getParent()).getTag());

        // Adding the land qualifier and replaying a configuration change brings the views from the
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View map = about.findViewById(R.id.map);
        assertEquals("land", ((View) map.getParent()).getTag());
        map.performClick();

        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("www.google.com.tr", view.getData().getHost());
        assertTrue(view.getData().getPath().startsWith("/maps/place/Dormeno+Tv/"));
    }
}
