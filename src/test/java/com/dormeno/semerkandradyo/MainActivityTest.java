/*
 * Robolectric tests of the main screen: the layout and background picture for each orientation,
 * the play/stop button picture that follows the sticky RadioStatus on the event bus, a new
 * background after a pan ends, the about button, and leaving the bus on destroy. setUp sets the
 * app's static state back before each test, so a sticky status from one test can't decide the next
 * test's button.
 */
package com.dormeno.semerkandradyo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.flaviofaria.kenburnsview.KenBurnsView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.dormeno.semerkandradyo.TestHost.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Turns the background's resource id into its entry name, such as port_3, so tests can check
     * the orientation prefix instead of a numeric id.
     */
    private static String background(MainActivity activity) {
        KenBurnsView image = activity.findViewById(R.id.image);
        return activity.getResources().getResourceEntryName(picture(image));
    }

    @Test
    public void opensOnPortraitScreenStopped() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNull(activity.findViewById(R.id.layout).getTag());
        // No tag means the portrait layout, and the pattern accepts port_1 through port_17 only.
        assertTrue(background(activity).matches("port_([1-9]|1[0-7])"));
        assertEquals(R.drawable.play, picture(activity.findViewById(R.id.button)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutButton).getVisibility());

        controller.destroy();
        // Destroying the activity must unregister it from the default bus, or it would keep
        // receiving status events after it is gone.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    @Config(instrumentedPackages = "com.flaviofaria.kenburnsview") // so that its clock is the test's
    public void finishedPanLoadsAnotherBackground() {
        // The background pans only while the radio plays.
        EventBus.getDefault().postSticky(new RadioStatus(true));
        // The sticky playing status posted just before is delivered when the activity registers,
        // so the background is panning once setup ends.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KenBurnsView image = activity.findViewById(R.id.image);
        Drawable first = image.getDrawable();
        Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));

        // Drawing twice, with the test clock moved 16 seconds between the draws, lets the view see
        // that time has passed, and the pan then ends and a new Drawable object replaces the
        // first.
        image.draw(canvas);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        image.draw(canvas);

        assertNotSame(first, image.getDrawable());
        // The replacement still comes from the portrait set because the orientation did not
        // change.
        assertTrue(background(activity).startsWith("port_"));
    }

    @Test
    public void rotationSwapsLayoutAndBackgroundKeepingButtonState() {
        // Posting the playing status as sticky before setup means the activity gets it on
        // registration, and it must still show stop after rotating.
        EventBus.getDefault().postSticky(new RadioStatus(true));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("land", activity.findViewById(R.id.layout).getTag());
        assertTrue(background(activity).startsWith("land_"));
        // The button keeps the stop picture after the rotation, so its picture follows the playing
        // status instead of going back to play.
        assertEquals(R.drawable.stop, picture(activity.findViewById(R.id.button)));

        // Rotating back must remove the tag again and return to a portrait background.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertNull(activity.findViewById(R.id.layout).getTag());
        assertTrue(background(activity).startsWith("port_"));
    }

    @Test
    public void aboutButtonOpensAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.aboutButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The click must start About with an explicit component, which is what getComponent reads.
        assertEquals(About.class.getName(), started.getComponent().getClassName());
    }
}
