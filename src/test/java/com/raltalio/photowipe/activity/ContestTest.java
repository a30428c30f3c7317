/*
 * Drives the contest picture screen with two generated 800x600 JPEGs, a red start photo and a blue
 * finish photo. It checks three paths: the composed picture it shows, the mail it sends through a
 * chooser, and the file it saves to the app's folder. open writes both photos into external
 * storage and passes their paths and the start photo's orientation as extras. shown, colorAt and
 * near read the displayed bitmap back at template coordinates, with a colour tolerance. Each test
 * builds its own activity through open.
 */
package com.raltalio.photowipe.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.TextView;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.raltalio.photowipe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.io.FileOutputStream;
import java.util.Calendar;

/** Jobs 10, 11 and 12: the contest picture, sending it and saving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContestTest {

    /**
     * orient is a Surface rotation constant; as the checks below show, ROTATION_270 gives the
     * 1100-wide template and 0 the 1200-wide one.
     */
    private static ViewContestActivity open(int orient, int width, int height) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        Intent intent = new Intent()
                .putExtra(ViewContestActivity.CONTEST_START_PICTURE,
                        PickTest.writeJpeg(new File(dir, "start.jpg"), width, height, Color.RED).getPath())
                .putExtra(ViewContestActivity.CONTEST_FINISH_PICTURE,
                        PickTest.writeJpeg(new File(dir, "finish.jpg"), width, height, Color.BLUE).getPath())
                .putExtra(ViewContestActivity.CONTEST_START_PIC_ORIENT, orient);
        return Robolectric.buildActivity(ViewContestActivity.class, intent).setup().get();
    }

    private static Bitmap shown(ViewContestActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.contestPicView)).getDrawable()).getBitmap();
    }

    /** The colour at a point of the full-size template, read from the picture shown 480 wide. */
    private static int colorAt(Bitmap picture, int templateWidth, int x, int y) {
        // Maps template pixels to displayed pixels; on the 1200-wide template the scale is 0.4, so
        // point (300, 240) reads pixel (120, 96).
        float scale = 480f / templateWidth;
        return picture.getPixel((int) (x * scale), (int) (y * scale));
    }

    private static boolean near(int expected, int actual) {
        // Each channel may differ by up to 39, which absorbs JPEG compression and scaling; alpha
        // is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void portraitAndLandscapePicturesTiltBothPhotosOnTheirTemplates() throws Exception {
        Bitmap portrait = shown(open(Surface.ROTATION_270, 800, 600));
        // The shown picture is 480 wide whatever the template; its height gives the template's
        // shape, 288/480 = 0.6 here and 256/480 ≈ 0.533 for landscape.
        assertEquals(480, portrait.getWidth());
        assertEquals(288, portrait.getHeight());
        // Red at (274, 330) and blue at (850, 330) put the start photo on the left and the finish
        // photo on the right at the same height, while the corner at (10, 10) holds the fixed
        // template colour 0xFF2E7D32, not a photo.
        assertTrue(near(Color.RED, colorAt(portrait, 1100, 274, 330)));
        assertTrue(near(Color.BLUE, colorAt(portrait, 1100, 850, 330)));
        assertTrue(near(0xFF2E7D32, colorAt(portrait, 1100, 10, 10)));

        Bitmap landscape = shown(open(0, 800, 600));
        assertEquals(480, landscape.getWidth());
        assertEquals(256, landscape.getHeight());
        // In landscape the photos sit at different heights, (300, 240) and (880, 380); (10, 630)
        // maps to row 252 of 256, near the bottom, where the template colour 0xFF6A1B9A shows.
        assertTrue(near(Color.RED, colorAt(landscape, 1200, 300, 240)));
        assertTrue(near(Color.BLUE, colorAt(landscape, 1200, 880, 380)));
        assertTrue(near(0xFF6A1B9A, colorAt(landscape, 1200, 10, 630)));
    }

    private static void fill(ViewContestActivity activity, String login, String picName) {
        ((TextView) activity.findViewById(R.id.txt_username)).setText(login);
        ((TextView) activity.findViewById(R.id.txt_picname)).setText(picName);
        // The click reads both fields at that moment; the checks after each fill look at the
        // latest toast or the next started activity.
        activity.findViewById(R.id.btnSendToContest).performClick();
    }

    @Test
    public void sendNeedsLoginAndNameThenMailsThePictureWithItsFileId() throws Exception {
        ViewContestActivity activity = open(0, 800, 600);
        // An empty login and an empty picture name each show their own toast and start nothing,
        // which the null next-started activity after both confirms.
        fill(activity, "", "Lake");
        assertEquals(activity.getString(R.string.text_contest_login_is_empty), ShadowToast.getTextOfLatestToast());
        fill(activity, "anna", "");
        assertEquals(activity.getString(R.string.text_contest_picname_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        fill(activity, "anna", "Lake");
        // Sending first writes the composed picture to contest.jpg in the temp folder at full
        // template width, 1200 for orientation 0, and that file is what gets attached.
        File contest = new File(SystemOperations.GetTempFolderPath(), "contest.jpg");
        assertEquals(1200, BitmapFactory.decodeFile(contest.getPath()).getWidth());
        // The send intent is wrapped in a chooser titled from text_email_send_using; EXTRA_INTENT
        // holds the ACTION_SEND intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.text_email_send_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient array has two entries, the second one empty.
        assertArrayEquals(new String[] {"contest@mail.example", ""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("TouchRetouch Contest", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body puts login, picture name and the GetFileId value of contest.jpg on separate
        // lines, so the id comes from the same file that is attached as EXTRA_STREAM.
        assertEquals("User login - anna\nPicture name - Lake\nFile id - " + TouchRetouchLib.GetFileId(contest.getPath()),
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(contest), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Counts only non-empty files, so the empty placeholders created below are ignored while a
     * real save counts.
     */
    private static int savedPictures() {
        int count = 0;
        for (File file : new File(SystemOperations.GetTouchRetouchFolderPath()).listFiles())
            if (file.length() > 0) count++;
        return count;
    }

    @Test
    public void saveWritesANewNameAtOnceAndAsksBeforeOverwriting() throws Exception {
        ViewContestActivity activity = open(Surface.ROTATION_270, 800, 600);
        // With no file of the new name present, the save goes through without a dialog; the 1100
        // width shows the portrait template is saved at full size.
        activity.findViewById(R.id.btnSaveToGallery).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        File[] saved = new File(SystemOperations.GetTouchRetouchFolderPath()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("WipeOut"));
        assertEquals(1100, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertTrue(saved[0].delete());

        // every name the next half minute can give exists already, empty
        SimpleDateFormat format = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a");
        Calendar time = Calendar.getInstance();
        // The saved name is WipeOut plus the current time to the second; 30 empty files, one per
        // second from now, make sure the name of the next click already exists whenever it falls
        // within that half minute.
        for (int second = 0; second < 30; second++, time.add(Calendar.SECOND, 1))
            new FileOutputStream(new File(saved[0].getParentFile(), "WipeOut" + format.format(time.getTime()) + ".jpg")).close();
        activity.findViewById(R.id.btnSaveToGallery).performClick();
        // The existing name raises text_warning_file_exist; the negative button leaves the empty
        // file as it is, so no non-empty picture appears.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_warning_file_exist), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs the work the button click posted before the folder is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, savedPictures());

        activity.findViewById(R.id.btnSaveToGallery).performClick();
        // The positive button writes the picture over the existing empty file, so exactly one
        // non-empty file results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, savedPictures());
    }
}
