/*
 * Robolectric tests that drive the app's start activity and intro pager through their lifecycles,
 * checking animations, launched activities, permission requests, back handling and cache cleanup.
 * The @Before hook pins SDK_INT to a pre-O level, and one test raises it to O to reach the
 * unsupported-version path. Tests that must skip the intro first write GET_STARTED into the
 * WIPE_OUT preferences. nextStarted reads launches from the shadow's queue, and permission
 * outcomes are either granted on the application shadow or fed straight into
 * onRequestPermissionsResult.
 */
package com.raltalio.photowipe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltalio.photowipe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Jobs 1, 2, 3, 6 and 8: the start screen, the intro pager and the permission step. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * N_MR1 is the last level before O, so code that checks SDK_INT against O takes its supported
     * branch.
     */
    static final int PRE_O = Build.VERSION_CODES.N_MR1;

    @Before
    public void preO() {
        // Set before each test so every test starts at the pre-O level unless it raises the value
        // itself, as fromOShowsOnlyTheErrorScreen does.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", PRE_O);
    }

    static void setGetStarted() {
        // commit() writes synchronously, so the flag is stored before the next activity built in
        // the test reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("WIPE_OUT", Context.MODE_PRIVATE)
                .edit().putBoolean("GET_STARTED", true).commit();
    }

    /**
     * Each call consumes intents from the queue, so a second call sees only launches made after
     * the first one it returned; null means no intent with a component is left.
     */
    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) // the permission request's own screen
            next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchSlidesInButtonsAndOpensIntroUntilGetStarted() {
        // No GET_STARTED flag has been written here, so this is treated as a first launch.
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).create().start().resume().get();
        for (int id : new int[] {R.id.cameraLayout, R.id.galleryLayout, R.id.tutorialLayout, R.id.logoLayout}) {
            assertTrue(activity.findViewById(id).getAnimation() instanceof TranslateAnimation);
        }
        assertEquals(StartActivity.class.getName(), nextStarted(activity));

        // setup() runs create, start, resume and visible in one call.
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        clickGetStarted(intro);
        assertTrue(intro.isFinishing());
        // A fresh start screen launches nothing now, which shows the click stored the flag that
        // the first launch lacked.
        assertNull(nextStarted(Robolectric.buildActivity(FirstPageActivity.class).setup().get()));
    }

    private static void clickGetStarted(StartActivity intro) {
        // The button is found by position as the last child of the pager's parent, so adding a
        // view after it in the layout would make this click the wrong view.
        ViewGroup root = (ViewGroup) intro.findViewById(R.id.viewpager).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    @Test
    public void fromOShowsOnlyTheErrorScreen() {
        // Overrides the pre-O value set in preO for this test only.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        ActivityController<FirstPageActivity> controller = Robolectric.buildActivity(FirstPageActivity.class).setup();
        FirstPageActivity activity = controller.get();
        assertNull(activity.findViewById(R.id.CameraBtn));
        // On this path the content view's first child is the error TextView, and the main buttons
        // are not inflated.
        TextView error = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.text_not_supported), error.getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Drives the rest of the lifecycle so teardown also runs at the O level.
        controller.pause().stop().destroy();
    }

    @Test
    public void introPagerShowsThreeVideosWithCaptionsAndDotsFollow() {
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        ViewGroup dots = intro.findViewById(R.id.dots_indicator);
        // Three pages, and one dot per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // With ViewPager's default offscreen limit of one, selecting the middle page keeps all
        // three pages attached as children; keying by caption makes the check independent of child
        // order.
        pager.setCurrentItem(1);
        Map<String, String> pages = new HashMap<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            pages.put(((TextView) page.findViewById(R.id.textView)).getText().toString(),
                    shadowOf((VideoView) page.findViewById(R.id.videoView)).getVideoURIString());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(intro.getString(R.string.objectRemoval), "android.resource://com.raltalio.photowipe/" + R.raw.remove);
        expected.put(intro.getString(R.string.objectQuick), "android.resource://com.raltalio.photowipe/" + R.raw.quick);
        expected.put(intro.getString(R.string.objectClone), "android.resource://com.raltalio.photowipe/" + R.raw.clone);
        assertEquals(expected, pages);
        pager.setCurrentItem(2);
        // The dots track the pager's selection, so only the new page's dot is selected.
        assertFalse(dots.getChildAt(1).isSelected());
        assertTrue(dots.getChildAt(2).isSelected());
    }

    @Test
    public void buttonsAskForPermissionsAndActOnlyWhenAllAreGranted() {
        setGetStarted();
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        activity.findViewById(R.id.tutorialsBtn).performClick();
        // Both permissions are requested together, in this order.
        assertEquals(Arrays.asList(both), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // One grant and one denial: nothing is launched, since every permission must be granted.
        activity.onRequestPermissionsResult(requestCode, both,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted(activity));

        // A fresh activity, reusing the request code from the first request.
        activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        activity.findViewById(R.id.tutorialsBtn).performClick();
        activity.onRequestPermissionsResult(requestCode, both,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(StartActivity.class.getName(), nextStarted(activity));

        // Once both are granted up front, the click opens the tutorial without any permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        activity.findViewById(R.id.tutorialsBtn).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(StartActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void backDuringAPickIsRefusedElseResultZero() {
        setGetStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // A camera pick is now pending, and the gallery button stays disabled until it ends.
        activity.findViewById(R.id.CameraBtn).performClick();
        assertFalse(activity.findViewById(R.id.GalleryBtn).isEnabled());
        // Back is refused while the pick is pending, with a processing toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.text_processing_image), ShadowToast.getTextOfLatestToast());

        // A cancelled result ends the pick and enables the buttons again.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_CAMERA, Activity.RESULT_CANCELED, null);
        assertTrue(activity.findViewById(R.id.GalleryBtn).isEnabled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is 0, so the activity finishes without reporting success.
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void quitFinishesAndLeavingDeletesTheCacheFiles() throws Exception {
        setGetStarted();
        // The file is created before the activity starts, so only the destroy step below can
        // remove it.
        File cache = SystemOperations.GetTempDirectory();
        File cached = new File(cache, "piece.tmp");
        assertTrue(cached.createNewFile());
        ActivityController<FirstPageActivity> controller = Robolectric.buildActivity(FirstPageActivity.class).setup();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_quit));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity deletes the files inside the temp directory but keeps the
        // directory itself.
        assertFalse(cached.exists());
        assertTrue(cache.exists());
    }
}
