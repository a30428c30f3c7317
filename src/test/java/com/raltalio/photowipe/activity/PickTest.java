/*
 * Runs FirstPageActivity as a pre-O device with storage and camera permissions granted and the
 * media authority served by MediaStoreStandIn. It plays the gallery and camera results through
 * onActivityResult and checks the intent that starts TouchRetouchActivity. Helpers write
 * solid-colour JPEGs, register a host app that resolves a pick or capture intent, and read the
 * editor intent back. startedEditor takes the next started activity off the queue, so each call
 * matches exactly one start. The enabled state of CameraBtn and GalleryBtn shows whether the start
 * screen is waiting for a result.
 */
package com.raltalio.photowipe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltalio.photowipe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/** Jobs 4, 5, 7 and 9: picking a photo and handing it to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickTest {

    private FirstPageActivity activity;

    @Before
    public void launchStartScreen() {
        // The level, the get-started setting, the permissions and the provider are all set before
        // buildActivity, so they are in place when the activity is created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", StartScreenTest.PRE_O);
        StartScreenTest.setGetStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Inserts and queries on the media authority, from the activity and from these tests, all
        // go to one in-memory list.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
    }

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single colour makes decoded results easy to check by size; JPEG quality is 90.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File writeJpeg(File file, int width, int height, int color) throws Exception {
        // Creates missing parent folders, so paths under external storage or the temp folder can
        // be written directly.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(width, height, color));
        }
        return file;
    }

    /**
     * Registers a package-manager match for exactly this intent under a host package, so a lookup
     * for the pick or capture intent finds an app.
     */
    private static void installApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.example.host";
        info.activityInfo.name = "HostApp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent startedEditor() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is the editor.
        assertEquals(TouchRetouchActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private boolean buttonsEnabled() {
        return activity.findViewById(R.id.CameraBtn).isEnabled() && activity.findViewById(R.id.GalleryBtn).isEnabled();
    }

    @Test
    public void galleryPickHandsTheUriToTheEditorAndACancelTurnsTheButtonsOn() {
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        activity.findViewById(R.id.GalleryBtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Starting the pick turns both buttons off until a result comes back; a cancel turns them
        // on again.
        assertFalse(buttonsEnabled());
        activity.onActivityResult(ImagePicker.PICK_IMAGE_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(buttonsEnabled());

        activity.findViewById(R.id.GalleryBtn).performClick();
        shadowOf(activity).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // The picked uri goes to the editor unchanged as its data, and the buttons stay off while
        // the editor runs.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_REQUEST, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, startedEditor().getData());
        assertFalse(buttonsEnabled());
    }

    private Uri takePhotoThroughCamera() {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        activity.findViewById(R.id.CameraBtn).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera gets its output location as a Uri in EXTRA_OUTPUT; the test then writes the
        // photo to that path itself.
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void cameraResultGivesThePhotoPathAndOrientationToTheEditor() throws Exception {
        Uri output = takePhotoThroughCamera();
        String path = SystemOperations.getPath(output, activity);
        ExifInterface exif = new ExifInterface(writeJpeg(new File(path), 64, 48, Color.BLACK).getPath());
        // EXIF orientation 6 is a 90° clockwise rotation, which reaches the editor as the string
        // "90" in picorient.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // The result intent is null, so the photo can be found only through the location given
        // when the camera was started.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_CAMERA, Activity.RESULT_OK, null);
        Intent editor = startedEditor();
        assertEquals(path, editor.getStringExtra("picpath"));
        assertEquals("90", editor.getStringExtra("picorient"));
        assertEquals(ImagePicker.PICK_SOURCE_CAMERA, editor.getIntExtra("picsource", 0));
    }

    @Test
    public void htcCameraThatWroteItsFileButGaveNoDataStillGivesThePhoto() throws Exception {
        // With Build.BRAND set, the capture intent carries EXTRA_OUTPUT as a path string rather
        // than a Uri, as getStringExtra below reads it.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "htc");
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        activity.findViewById(R.id.CameraBtn).performClick();
        String path = shadowOf(activity).getNextStartedActivity().getStringExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(path), 64, 48, Color.BLACK);
        activity.onActivityResult(ImagePicker.PICK_IMAGE_CAMERA, Activity.RESULT_OK, null);
        assertEquals(path, startedEditor().getStringExtra("picpath"));
    }

    @Test
    public void cameraResultWithoutItsFileShowsTheError() {
        Uri output = takePhotoThroughCamera();
        // The result names the output uri, but no file was written there: the error toast shows,
        // no editor starts and the buttons come back.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_CAMERA, Activity.RESULT_OK, new Intent().setData(output));
        assertEquals(activity.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(buttonsEnabled());
    }

    @Test
    public void cameraThatCannotStartShowsTheSdCardDialog() {
        // checkActivities makes startActivity throw when nothing resolves the intent; no host app
        // was registered for capture here, so the start fails and the sd card dialog shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.CameraBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_sd_card_error), shadowOf(dialog).getMessage().toString());
        assertTrue(buttonsEnabled());
    }

    private static Bitmap shownImage(TouchRetouchActivity editor) {
        // The editor sets a bare ImageView as its content, so it is the first child of
        // android.R.id.content.
        ImageView shown = (ImageView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        return ((BitmapDrawable) shown.getDrawable()).getBitmap();
    }

    @Test
    public void editorShowsTheImageBackGivesZeroAndQuitOneAsTheStartScreenSeesThem() throws Exception {
        File photo = writeJpeg(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), 64, 48, Color.BLACK);
        activity.StartPhotoEditorActivity(photo.getPath(), "0", ImagePicker.PICK_SOURCE_CAMERA);
        TouchRetouchActivity editor = Robolectric.buildActivity(TouchRetouchActivity.class, startedEditor()).setup().get();
        assertEquals(64, shownImage(editor).getWidth());
        // Back leaves result 0, RESULT_CANCELED; fed to the start screen it turns the buttons on
        // and leaves that screen open.
        editor.onBackPressed();
        activity.onActivityResult(FirstPageActivity.GO_TO_EDITOR_REQUEST, shadowOf(editor).getResultCode(), null);
        assertTrue(buttonsEnabled());
        assertFalse(activity.isFinishing());

        // The uri overload puts the file uri in the intent's data instead of picpath, and the
        // editor shows it through setImageURI.
        activity.StartPhotoEditorActivity(Uri.fromFile(photo));
        editor = Robolectric.buildActivity(TouchRetouchActivity.class, startedEditor()).setup().get();
        assertEquals(48, shownImage(editor).getHeight());
        // Quit sets result 1 and finishes the editor; fed back, the start screen finishes too and
        // passes 1 on as its own result.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_quit));
        assertTrue(editor.isFinishing());
        activity.onActivityResult(FirstPageActivity.GO_TO_EDITOR_REQUEST, shadowOf(editor).getResultCode(), null);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void galleryPickThroughImagePickerGivesPathOrCopyOrError() throws Exception {
        // Drives ImagePicker directly, with the start screen as its listener, bypassing the
        // buttons.
        ImagePicker picker = new ImagePicker();
        picker.SetImagePickerListener(activity);
        File local = writeJpeg(new File(Environment.getExternalStorageDirectory(), "local.jpg"), 32, 24, Color.BLACK);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, local.getPath());
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, "180");
        // For a media store row, the DATA path and the ORIENTATION column come back through the
        // provider query and go out as picpath and picorient with the library source.
        picker.PickImageFromGallery(activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        Intent editor = startedEditor();
        assertEquals(local.getPath(), editor.getStringExtra("picpath"));
        assertEquals("180", editor.getStringExtra("picorient"));
        assertEquals(ImagePicker.PICK_SOURCE_LIBRARY, editor.getIntExtra("picsource", 0));

        Uri remote = Uri.parse("content://com.example.cloud/photos/7");
        // A uri outside the media store has no DATA; its stream is copied into share_t.jpg in the
        // temp folder, no orientation is sent and the source is PICK_SOURCE_PICASA.
        shadowOf(activity.getContentResolver()).registerInputStream(remote, new ByteArrayInputStream(jpeg(40, 30, Color.BLACK)));
        picker.PickImageFromGallery(remote);
        editor = startedEditor();
        File copy = new File(SystemOperations.GetTempFolderPath(), "share_t.jpg");
        assertEquals(copy.getPath(), editor.getStringExtra("picpath"));
        assertNull(editor.getStringExtra("picorient"));
        assertEquals(ImagePicker.PICK_SOURCE_PICASA, editor.getIntExtra("picsource", 0));
        assertTrue(copy.length() > 0);

        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("no image");
        }
        row.put(MediaStore.Images.Media.DATA, text.getPath());
        // Both an empty uri and a row whose file is text, not an image, end in the error toast
        // with no editor started; the toast is reset each time so an earlier one can't satisfy the
        // check.
        for (Uri wrong : new Uri[] {Uri.EMPTY,
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)}) {
            ShadowToast.reset();
            picker.PickImageFromGallery(wrong);
            assertEquals(activity.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
