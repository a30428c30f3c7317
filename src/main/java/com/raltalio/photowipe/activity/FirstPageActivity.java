/*
 * Start screen where the user picks a photo from the camera or the gallery, which is then handed
 * to TouchRetouchActivity for editing. On SDK O and later it shows only an error layout and skips
 * all setup, so several methods repeat the version check because the views they touch exist only
 * in view_first. A button tap first goes through PermissionHelper. Its granted callback starts
 * either ImagePicker's camera flow or a gallery pick intent. Results come back through
 * onActivityResult and the ImagePickerInterface callbacks, which open the editor.
 * StartLongOperation and FinishLongOperation keep m_longOperationStarted and the buttons' enabled
 * state in step, and onBackPressed reads that flag.
 */
package com.raltalio.photowipe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raltalio.photowipe.R;
import com.raltalio.photowipe.utils.PermissionHelper;

import java.io.File;

public class FirstPageActivity extends Activity implements View.OnClickListener,
                ImagePickerInterface{

    /**
     * tutorialsBtn is looked up but gets no click listener in InitControls.
     */
    LinearLayout cameraBtn, galleryBtn, tutorialsBtn;
    /**
     * Request code for the editor. It must stay distinct from ImagePicker.PICK_IMAGE_REQUEST and
     * PICK_IMAGE_CAMERA, because onActivityResult switches on all three.
     */
    static final int GO_TO_EDITOR_REQUEST = 302;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_SD_CARD_ERROR = 801;
    private ImagePicker m_imgPicker;
    /**
     * True from the start of a pick until its result or error arrives. While it is true, the back
     * key is refused.
     */
    private boolean m_longOperationStarted = false;
    protected static final int VIDEO_LOCAL = 1;
    public static final int LIKE_FACEBOOK = 1001;
    private static final boolean APP_HAVE_NEWS = false;

    /**
     * Preference key that is read in onCreate. When it is absent or false, StartActivity is opened
     * on top of this screen on every create.
     */
    private static final String GET_STARTED = "GET_STARTED";
    private static final String MY_PREFS_NAME = "WIPE_OUT";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On O and later InitControls is skipped, so cameraBtn, galleryBtn and m_imgPicker stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setContentView(R.layout.view_error);
        }else {
            setContentView(R.layout.view_first);
            InitControls();
            SharedPreferences  prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            boolean startGet = prefs.getBoolean(GET_STARTED, false);
            if (!startGet) {
                Intent intent = new Intent(this, StartActivity.class);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result is handed to PermissionHelper together with this activity and
        // the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);

    }
    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        // These layouts exist only in view_first, so the animation runs only below O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            RelativeLayout camera  = (RelativeLayout)findViewById(R.id.cameraLayout);
            RelativeLayout gallery = (RelativeLayout)findViewById(R.id.galleryLayout);
            RelativeLayout tutorial = (RelativeLayout)findViewById(R.id.tutorialLayout);
            RelativeLayout logo = (RelativeLayout)findViewById(R.id.logoLayout);
            
            camera.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.VISIBLE);
            tutorial.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            Animation animation = null;
            // TranslateAnimation takes fromX, toX, fromY and toY as fractions of the parent.
            // Camera slides in from one parent width to the left (X -1 to 0), gallery from the
            // right (X 1 to 0), tutorial from one parent height below (Y 1 to 0) and the logo from
            // above (Y -1 to 0). Each animation lasts 1000 ms.
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                                            TranslateAnimation.RELATIVE_TO_PARENT, -0.0f,
                                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(1000);
            camera.startAnimation(animation);
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, -0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(1000);
            gallery.startAnimation(animation);
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(1000);
            tutorial.startAnimation(animation);
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(1000);
            logo.startAnimation(animation);
        }

        super.onResume();
    }

    protected void onDestroy() {
        // The temp cache is cleared when the screen is destroyed. This is skipped on O and later,
        // where no pick can start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DeleteCacheFiles();
        }
        super.onDestroy();
    }

    protected void InitControls() {

        cameraBtn = (LinearLayout) findViewById(R.id.CameraBtn);
        cameraBtn.setOnClickListener(this);
        tutorialsBtn = (LinearLayout) findViewById(R.id.tutorialsBtn);
        galleryBtn = (LinearLayout) findViewById(R.id.GalleryBtn);
        galleryBtn.setOnClickListener(this);

        // The picker keeps this activity both as its listener and as the Activity that launches
        // its intents, so the camera result returns to this onActivityResult.
        m_imgPicker = new ImagePicker();
        m_imgPicker.SetImagePickerListener(this);

    }

    /**
     * Both picture buttons share this handler, and it requests storage and camera access for
     * either one. The granted callback finds the tapped button by comparing view identity. A
     * denial does nothing and leaves the buttons enabled.
     */
    public void onClick(final View view) {

        String arrPermissions[] = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
        };
        final PermissionHelper ph = PermissionHelper.Builder.goWithPermission(this,
                        arrPermissions,
                        new PermissionHelper.PermissionListener() {

            @Override
            public void onPermissionGranted() {
                if (view == findViewById(R.id.CameraBtn))
                    OnCameraSelected();
                if (view == findViewById(R.id.GalleryBtn))
                    OnGalerySelected();
             }

            @Override
            public void onPermissionDenied() {
            }
        });

        ph.start();
    }

    /**
     * Disabling both buttons stops a second tap from starting a second pick while one is running.
     * FinishLongOperation undoes both changes.
     */
    private void StartLongOperation() {
        m_longOperationStarted = true;
        DisableAllButtons();
    }

    private void FinishLongOperation() {
        m_longOperationStarted = false;
        EnableAllButtons();
    }

    private void SetButtonEnable(int id, boolean enable){
        View btn = findViewById(id);
        btn.setEnabled(enable);
    }

    private void DisableAllButtons() {
        SetButtonEnable(R.id.CameraBtn, false);
        SetButtonEnable(R.id.GalleryBtn, false);

    }

    private void EnableAllButtons() {
        SetButtonEnable(R.id.CameraBtn, true);
        SetButtonEnable(R.id.GalleryBtn, true);
    }

    private void OnCameraSelected() {
        StartLongOperation();
        //start taking photo from camera
        m_imgPicker.StartPickFromCamera();
    }

    /**
     * The buttons are disabled before the intent check. If no app can handle ACTION_PICK,
     * onErrorWhilePick re-enables them and shows a toast.
     */
    private void OnGalerySelected() {
        StartLongOperation();
        final Intent pickIntent = createPickIntent();
        if (pickIntent == null) {
            onErrorWhilePick(getString(R.string.text_error));
            return;
        }
        startActivityForResult(pickIntent, ImagePicker.PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SystemOperations.ShowLog("Wipeout", "OnactivityResult firstPage");
        // Three request codes arrive here: the gallery pick, the editor and the camera capture.
        switch (requestCode) {
            case ImagePicker.PICK_IMAGE_REQUEST: {
                SystemOperations.ShowLog("Wipeout", "PICK_IMAGE_REQUEST");
                if (resultCode == RESULT_OK) {
                    // The picked content uri goes straight to the editor. The buttons stay
                    // disabled until GO_TO_EDITOR_REQUEST returns.
                    StartPhotoEditorActivity(data.getData());
                } else {
                    FinishLongOperation();
                }
            } break;
            case GO_TO_EDITOR_REQUEST: {
                // Editor result 1 closes this screen too and passes 1 upward. RESULT_CANCELED
                // re-enables the buttons. Any other code leaves the state as it is.
                if (resultCode == 1) {
                    SystemOperations.ShowLog("Wipeout", "Finish Activity");
                    setResult(1);
                    finish();
                }
                if (resultCode == RESULT_CANCELED) {
                    SystemOperations.ShowLog("Wipeout", "resultCode canceled");
                    FinishLongOperation();
                }
            } break;
            case ImagePicker.PICK_IMAGE_CAMERA: {
                // On OK the picker resolves the captured file and answers through onPicturePicked
                // or onErrorWhilePick. Result codes other than OK and RESULT_CANCELED leave the
                // buttons disabled.
                if (resultCode == RESULT_OK) {
                    m_imgPicker.PickImageFromCamera(data);
                } else if (resultCode == RESULT_CANCELED) {
                    FinishLongOperation();
                }
            }break;

        }
    }

    /**
     * Reached from onPicturePicked with a file path. The orientation and source are sent as the
     * "picorient" and "picsource" extras. StartLongOperation runs again so the buttons stay off
     * while the editor is open.
     */
    public void StartPhotoEditorActivity(String picPath, String picOrient, int pickSource){

        StartLongOperation();
        Intent intent = new Intent();
        intent.setClass(this, TouchRetouchActivity.class);
        intent.putExtra("picsource", pickSource);
        intent.putExtra("picpath", picPath);
        intent.putExtra("picorient", picOrient);
        startActivityForResult(intent, GO_TO_EDITOR_REQUEST);
    }

    /**
     * Gallery variant: the uri goes in the intent data instead of path extras. There is no
     * StartLongOperation call, because OnGalerySelected already made one.
     */
    public void StartPhotoEditorActivity(Uri dataUri) {
        Intent intent = new Intent();
        intent.setClass(this, TouchRetouchActivity.class);
        intent.setData(dataUri);
        startActivityForResult(intent, GO_TO_EDITOR_REQUEST);
    }

    @Nullable
    private Intent createPickIntent(){
        Intent picImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (picImageIntent.resolveActivity(getPackageManager()) == null){
            return null;
        }
        return picImageIntent;
    }

    private Dialog ShowSdCardNotAccepted() {

        // The OK listener is empty. AlertDialog dismisses itself when a button is pressed.
        AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_sd_card_error))
                        .setPositiveButton(getString(R.string.text_btn_ok),
                                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retDialog = null;
        switch (id) {
            case DIALOG_SD_CARD_ERROR:
                retDialog = ShowSdCardNotAccepted();
                break;
            default:
        }
        return retDialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only below O, but the method returns true in both cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            getMenuInflater().inflate(R.menu.first_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_quit){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Back is refused with a toast while an image is being processed. Otherwise the result
            // is RESULT_CANCELED. On O and later the activity finishes without setting a result.
            if (m_longOperationStarted) {
                Toast.makeText(this, getString(R.string.text_processing_image), Toast.LENGTH_LONG).show();
                return;
            }
            setResult(RESULT_CANCELED);

        }
        finish();
    }

    /**
     * The path is <external storage>/Wipeout/.temp/.cache. The method returns null instead of
     * creating a missing folder, so callers must check for null.
     */
    public static File GetTempDirectory() {
        File tmp = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Wipeout" + File.separator + ".temp" +
                        File.separator + ".cache");
        if (tmp.exists())
            return tmp;
        else
            return null;
    }
    private void DeleteCacheFiles() {
        File tempDir = GetTempDirectory();
        if (tempDir != null) {
            File[] tmp = tempDir.listFiles();
            SystemOperations.ShowLog("Wipeout", "List of files to delete " + tmp.length);
            // Only the folder's direct children are deleted. A failed delete is logged and the
            // loop continues.
            for (int i = 0; i < tmp.length; ++i) {
                SystemOperations.ShowLog("Wipeout", "File " + i + " " + tmp[i].getPath());
                if (!tmp[i].delete())
                    SystemOperations.ShowLog("Wipeout", "File wasn't deleted : " + tmp[i].getPath());
            }
        }
    }


    /**
     * The buttons are re-enabled here and then disabled again by StartPhotoEditorActivity, so the
     * net state while the editor runs is disabled with the flag set.
     */
    public void onPicturePicked(String picPath, String picOrient, int pickSource) {
        FinishLongOperation();
        StartPhotoEditorActivity(picPath, picOrient, pickSource);
    }

    public void onErrorWhilePick(String error) {
        FinishLongOperation();
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * The error text is ignored. The user sees the SD card dialog instead.
     */
    public void onStartPickFromCameraError(String error) {
        FinishLongOperation();
        showDialog(DIALOG_SD_CARD_ERROR);
    }

    /**
     * Makes the same permission request as onClick. On grant it opens StartActivity, the screen
     * that is also shown when the GET_STARTED flag is not set.
     */
    public void tutorials(View view) {
        String arrPermissions[] = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        final PermissionHelper ph = PermissionHelper.Builder.goWithPermission(this,
                arrPermissions,
                new PermissionHelper.PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(FirstPageActivity.this, StartActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });

        ph.start();

    }

}
