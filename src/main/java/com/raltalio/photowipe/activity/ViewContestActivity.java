/*
 * Builds a contest picture by tilting a start photo and a finish photo onto a bundled template,
 * shows it, and lets the user save it or mail it. onCreate wires the two buttons, then InitPicture
 * reads the intent extras and picks the portrait or landscape layout. Each Draw method decodes
 * both photos through OpenPictureInLowResolution, composes them on a canvas the size of the
 * template, and shows a copy narrowed to the target width. The full-size composite is kept in
 * m_ContestPicture, which the save and send paths compress to JPEG and onDestroy recycles.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.raltalio.photowipe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ViewContestActivity extends Activity implements Button.OnClickListener {
    /**
     * Landscape photo slot size in pixels, 535 wide by 400 high; the portrait layout uses the same
     * pair swapped, 400 wide by 535 high.
     */
    public static final int finalImageWidthLand = 535;
    public static final int finalImageHeightLand = 400;
    /**
     * Intent extra keys read by InitPicture: the two file paths and an int orientation, where 0 or
     * an absent extra means the orientation is worked out from the start picture's shape.
     */
    public static final String CONTEST_START_PICTURE = "StartPicturePath";
    public static final String CONTEST_FINISH_PICTURE = "FinishPicturePath";
    public static final String CONTEST_START_PIC_ORIENT = "StartPicOrient";

    /**
     * Full-size composite that SaveImage and OnSendToContestClicked compress; the Draw methods
     * assign it in their scaling branch, and onDestroy recycles it.
     */
    private Bitmap m_ContestPicture = null;
    /**
     * File name chosen by ShowFileNameEnterDialog and read by SaveImage, kept in a field so the
     * overwrite dialog's OK handler can save later under the same name.
     */
    private String m_current_file_name = "contest";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before InitControls and InitPicture, since both look up views by
        // id.
        setContentView(R.layout.view_contest);
        InitControls();
        InitPicture();
    }

    @Override
    protected void onDestroy() {
        SystemOperations.ShowLog("touchetouch","OnDestroy Contest");
        // The null check covers the case where no composite was stored.
        if (null!=m_ContestPicture && !m_ContestPicture.isRecycled())
            m_ContestPicture.recycle();
        super.onDestroy();
    }

    private void InitPicture() {
        String startPicPath = getIntent().getStringExtra(CONTEST_START_PICTURE);
        String finishPicPath = getIntent().getStringExtra(CONTEST_FINISH_PICTURE);
        int orient = getIntent().getIntExtra(CONTEST_START_PIC_ORIENT, 0);
        // CheckOrient only ever returns 0 or ROTATION_90, so a missing extra always leads to the
        // landscape layout; ROTATION_270 has to be passed in the extra to get the portrait one.
        if (orient==0)
            orient = CheckOrient(startPicPath);
        // ROTATION_270 builds the portrait picture; any other value the landscape one.
        if (orient==Surface.ROTATION_270)
            DrawPortraitPicture(startPicPath, finishPicPath, orient);
        else
            DrawLandscapePicture(startPicPath, finishPicPath, orient);
    }

    private int CheckOrient(String pictureFile){
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; only
        // outWidth and outHeight are filled in and used.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        options.inSampleSize=1;
        BitmapFactory.decodeFile(pictureFile, options);
        // Square pictures count as landscape: a 4000 by 3000 file gives 0, while 3000 by 4000
        // gives ROTATION_90.
        if (options.outWidth>=options.outHeight){
            SystemOperations.ShowLog("Wipeout", "CheckOrient width>=height");
            return 0;
        }
        SystemOperations.ShowLog("Wipeout", "CheckOrient portrait");
        return Surface.ROTATION_90;
    }

    private void DrawPortraitPicture(String startPicPath, String finishPicPath, int orient) {
        SystemOperations.ShowLog("Wipeout", "Portrait pictures preparing");
        // Only the start picture is passed rotated=true, so only it may be turned; with
        // ROTATION_270 both come back scaled to 400 by 535.
        Bitmap bmp1 = OpenPictureInLowResolution(startPicPath, orient, true);
        Bitmap bmp2 = OpenPictureInLowResolution(finishPicPath, orient, false);

        SystemOperations.ShowLog("Wipeout", "bmp1 w = " + bmp1.getWidth() + ", bmp1 h = " + bmp1.getHeight());
        SystemOperations.ShowLog("Wipeout", "bmp2 w = " + bmp2.getWidth() + ", bmp2 h = " + bmp2.getHeight());
        Bitmap bg = DecodeTemplate(R.raw.bg_for_port_pics);
        //Create Canvas
        Canvas canvas = new Canvas();
        SystemOperations.ShowLog("Wipeout", "template width = " + bg.getWidth() + ", height = " + bg.getHeight());
        Bitmap bmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        Matrix mat1 = new Matrix();
        Matrix mat2 = new Matrix();
        // Small opposite tilts make the two photos look laid onto the template; each tilted copy
        // comes out larger than 400 by 535 because createBitmap sizes it to the rotated bounding
        // box, and filtering smooths the edges.
        mat1.postRotate(-6.9f);
        mat2.postRotate(5.4f);

        // The source rectangle is the whole 400 by 535 bitmap that OpenPictureInLowResolution
        // returns for ROTATION_270.
        Bitmap tiltedStart = Bitmap.createBitmap(bmp1, 0, 0, finalImageHeightLand, finalImageWidthLand, mat1, true);
        Bitmap tiltedFinish = Bitmap.createBitmap(bmp2, 0, 0, finalImageHeightLand, finalImageWidthLand, mat2, true);
        Paint paint = new Paint();

        canvas.drawBitmap(bg, 0, 0, paint);
        // The background is drawn first so the photos sit on top of it; the offsets are pixel
        // positions of the two frames in the template.
        canvas.drawBitmap(tiltedStart, 74, 40, paint);
        canvas.drawBitmap(tiltedFinish, 630, 40, paint);
        // The tilted copies are already painted into bmp, so they can be freed at once.
        tiltedFinish.recycle();
        tiltedStart.recycle();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // On Honeycomb and later the display width is ignored and 480 is used as the target width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            width = 480;

        Bitmap bmpResult;
        // Scales only when the template is wider than the target, keeping the aspect ratio: a 1200
        // by 700 template with width 480 gives factor 0.4 and a 480 by 280 result. The unscaled
        // bmp stays in the field for saving and sending.
        if (bg.getWidth() > width) {
            SystemOperations.ShowLog("Wipeout", "creating an image with w = " + width + ", h = " + (int)((float)bg.getHeight()*((float)width/(float)bg.getWidth())));
            bmpResult = Bitmap.createScaledBitmap(bmp, width, (int)((float)bg.getHeight()*((float)width/(float)bg.getWidth())), false);
            m_ContestPicture = bmp;
        } else
            bmpResult = bmp;

        // The template has been copied into bmp, so it can be freed before the view is filled.
        bg.recycle();
        final ImageView contestPicView = (ImageView)findViewById(R.id.contestPicView);
        contestPicView.setImageBitmap(bmpResult);
    }


    private void DrawLandscapePicture(String startPicPath, String finishPicPath, int orient)
    {
        SystemOperations.ShowLog("Wipeout", "Landscape pictures preparing");
        // Same pipeline as the portrait path but with 535 by 400 slots; unless orient is
        // ROTATION_270, GetRotatedBitmap leaves the start picture unturned.
        Bitmap bmp1=OpenPictureInLowResolution(startPicPath, orient, true);
        SystemOperations.ShowLog("Wipeout", "Opened start picture w = " + bmp1.getWidth() + " h = " + bmp1.getHeight());
        Bitmap bmp2=OpenPictureInLowResolution(finishPicPath, orient, false);
        SystemOperations.ShowLog("Wipeout", "Opened finish picture w = " + bmp2.getWidth() + " h = " + bmp2.getHeight());
        // contest picture template
        Bitmap bg = DecodeTemplate(R.raw.bg_for_land_pics);
        SystemOperations.ShowLog("Wipeout", "template width = " + bg.getWidth() + ", height = " + bg.getHeight());
        Bitmap bmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        /////// rotated photos and drawing them on image
        Matrix mat1 = new Matrix();
        Matrix mat2 = new Matrix();
        mat1.postRotate(-6.6f);
        mat2.postRotate(5.3f);
        // The source rectangle is the whole 535 by 400 bitmap; the tilt angles and the offsets
        // below match the landscape template's frames, which sit at different heights.
        Bitmap tiltedStart = Bitmap.createBitmap(bmp1, 0, 0, finalImageWidthLand,finalImageHeightLand, mat1, true);
        Bitmap tiltedFinish = Bitmap.createBitmap(bmp2, 0, 0, finalImageWidthLand,finalImageHeightLand, mat2, true);
        Paint paint = new Paint();
        canvas.drawBitmap(bg, 0, 0, paint);
        canvas.drawBitmap(tiltedStart, 25, 27, paint);
        canvas.drawBitmap(tiltedFinish, 608, 166, paint);
        tiltedFinish.recycle();
        tiltedStart.recycle();
        ///////// getting screen properties
        SystemOperations.ShowLog("Wipeout", "display metrics");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width=displayMetrics.widthPixels;
        // As in the portrait path, the screen width is replaced by 480 on Honeycomb and later
        // before the scaling check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            width = 480;
        /////////// resing the image to fit the screen
        Bitmap bmpResult;
        if (bg.getWidth()>width) {
            SystemOperations.ShowLog("Wipeout", "creating an image with w = " + width + ", h = " + (int)((float)bg.getHeight()*((float)width/(float)bg.getWidth())));
            bmpResult = Bitmap.createScaledBitmap(bmp, width, (int)((float)bg.getHeight()*((float)width/(float)bg.getWidth())),false);
            m_ContestPicture = bmp;
       }
        else
           bmpResult = bmp;

        bg.recycle();
        final ImageView contestPicView = (ImageView)findViewById(R.id.contestPicView);
        contestPicView.setImageBitmap(bmpResult);
    }
    // Decodes a template from res/raw and closes its stream.
    private Bitmap DecodeTemplate(int res) {
        InputStream bgStream = getResources().openRawResource(res);
        Bitmap bg = BitmapFactory.decodeStream(bgStream);
        try {
            bgStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bg;
    }

    /**
     * Writes the bitmap as a quality-90 JPEG to share_t.jpg in the temp folder; any exception ends
     * in a toast instead of propagating.
     */
    private void SaveTempPicture(Bitmap b) {
        try {
            File file = new File(SystemOperations.GetTempFolderPath(), "share_t.jpg");
            if(file != null) {
                FileOutputStream out = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
        }
        catch(Exception e) {
            Toast.makeText(this, "Can't save file", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Decodes in two passes: first bounds only to read the size, then pixels at the divisor from
     * GetSampleSize to limit memory. For a 3000 by 2000 file, the longer side of 3000 gives
     * divisor 4 and a decode of about 750 by 500 before the final scale to 535 by 400.
     */
    private Bitmap OpenPictureInLowResolution(String startPicPath, int orient, boolean rotated) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        options.inSampleSize=1;
        Bitmap b = BitmapFactory.decodeFile(startPicPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int samplesize = GetSampleSize(width, height);
        options.inSampleSize=samplesize;
        options.inJustDecodeBounds = false;
        b = BitmapFactory.decodeFile(startPicPath, options);
        // Rotation is tried only for the start picture and only when it is not taller than wide;
        // with ROTATION_270 a 750 by 500 decode becomes 500 by 750 before scaling to 400 by 535.
        if (height<=width && rotated)
            b = GetRotatedBitmap(b, orient);
        Bitmap resultBmp;
        // ROTATION_270 gives the portrait size, any other orient the landscape one.
        if(orient==Surface.ROTATION_270)
            resultBmp =  Bitmap.createScaledBitmap(b, finalImageHeightLand, finalImageWidthLand, false);
        else
            resultBmp = Bitmap.createScaledBitmap(b, finalImageWidthLand, finalImageHeightLand, false);
        b.recycle();
        return resultBmp;
    }

    /**
     * Recycles its input in every case that reaches the copy, so callers must use only the
     * returned bitmap. Any orient but ROTATION_270 returns the input unturned.
     */
    private Bitmap GetRotatedBitmap(Bitmap b,int orient) {
        Matrix mat = new Matrix();
        switch(orient) {
            case Surface.ROTATION_270:
                mat.postRotate(270f);
                break;
            default:
                SystemOperations.ShowLog("Wipeout", "GetRotatedBitmap no orient found");
                return b;
        }
        SystemOperations.ShowLog("Wipeout", "w = " + b.getWidth() + " h = " + b.getHeight());
        // Rotating by 270 degrees swaps width and height, so a 750 by 500 input comes out 500 by
        // 750.
        Bitmap tmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
        b.recycle();
        return tmp;
    }

    private void InitControls() {
        final Button btnSaveGallery = (Button)findViewById(R.id.btnSaveToGallery);
        btnSaveGallery.setOnClickListener(this);
        final Button btnSendContest = (Button)findViewById(R.id.btnSendToContest);
        btnSendContest.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Matches the clicked view against each button, looked up again by id; clicks from any
        // other view do nothing.
        if(v == findViewById(R.id.btnSaveToGallery))
            OnSaveToGalleryClicked();
        else if(v == findViewById(R.id.btnSendToContest))
            OnSendToContestClicked();
    }

    private void OnSendToContestClicked() {
        String contestLogin = ((TextView)findViewById(R.id.txt_username)).getText().toString();
        String contestPicName = ((TextView)findViewById(R.id.txt_picname)).getText().toString();
        // Both text fields must be non-empty; when both are empty the login check comes first, so
        // only its toast shows.
        if(contestLogin.equals(""))
            Toast.makeText(this, getString(R.string.text_contest_login_is_empty), Toast.LENGTH_LONG).show();
        else if(contestPicName.equals(""))
            Toast.makeText(this, getString(R.string.text_contest_picname_is_empty), Toast.LENGTH_LONG).show();
        else {
            String attachmentFileName = "contest.jpg";
            boolean isSaved = false;
            String fileId = null;
            try {
                // The composite is written to contest.jpg in the temp folder, and its path is then
                // passed to GetFileId; the returned id goes into the mail body.
                File file = new File(SystemOperations.GetTempFolderPath(), attachmentFileName);
                if(file != null) {
                    FileOutputStream out = new FileOutputStream(file);
                    // The email is sent only if compress reports success. An exception thrown
                    // before compress returns leaves isSaved false.
                    isSaved = m_ContestPicture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    fileId = GetFileId(file.getAbsolutePath());
                    SystemOperations.ShowLog("Wipeout", "file id = " + fileId);
                }
            }
            catch(Exception e) {
                Toast.makeText(this, "Can't save file", Toast.LENGTH_LONG).show();
            }
            try {
                if(isSaved) {
                    File file = new File(SystemOperations.GetTempFolderPath(), attachmentFileName);
                    String[] recipients = new String[]{"contest@mail.example", ""};
                    // Builds an ACTION_SEND intent with the JPEG as its stream and the login,
                    // picture name and file id as text, then lets the user pick the sending app
                    // through a chooser.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.setType("image/jpeg");
                    Uri attachedUri = Uri.fromFile(file);
                    SystemOperations.ShowLog("Wipeout", "Uri = " + attachedUri.toString());

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "User login - " + contestLogin + "\n" + "Picture name - " + contestPicName + "\n" + "File id - " + fileId);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TouchRetouch Contest");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachedUri);
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email_send_using)));
                }
                else {
                    Toast.makeText(this, "Can't save file", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                Toast.makeText(this, "Can't save file", Toast.LENGTH_LONG).show();
            }
        }
    }

    private String GetFileId(String fileName) {
        // Logs and returns the string TouchRetouchLib gives for the path.
        String tmp = TouchRetouchLib.GetFileId(fileName);
        SystemOperations.ShowLog("Wipeout", "str = " + tmp);
        return tmp;
    }

    private void OnSaveToGalleryClicked() {
        ShowFileNameEnterDialog();
    }

    private void ShowFileNameEnterDialog() {
        String fullPath =  Environment.getExternalStorageDirectory() + File.separator +"Wipeout";
        final Calendar currentTime = Calendar.getInstance();
        // The name embeds the current time to the second, so two saves within the same second
        // produce the same name.
        final String fileName = "WipeOut" + new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a").format(currentTime.getTime()) + ".jpg";
        File file = new File(fullPath, fileName);
        m_current_file_name = fileName;
        if(file.exists()) {
            // A file with this name already exists in that folder: ask before overwriting it.
            showDialog(505);
        } else
            SaveImage();
    }

    protected void SaveImage() {
        // Writes m_ContestPicture as a quality-90 JPEG under the name stored by
        // ShowFileNameEnterDialog; any exception while opening or writing ends in a toast.
        File file = new File(SystemOperations.GetTouchRetouchFolderPath(), m_current_file_name);
        SystemOperations.ShowLog("Wipeout", "Saving to folder " + file.getAbsolutePath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            m_ContestPicture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        catch(Exception e) {
            Toast.makeText(this, "Can't save file", Toast.LENGTH_LONG).show();
        }
    }

    protected Dialog onCreateDialog(int id) {
        // Called through showDialog: id 505 builds the overwrite prompt and 504 the save-error
        // notice; any other id gives null.
        switch (id) {
            case 504:
                return ShowFileSaveError();
            case 505:
                return ShowFileExist();
        }
        return null;
    }

    private Dialog ShowFileSaveError() {
        // Error notice with a single OK button that only closes it.
        Dialog answer = new AlertDialog.Builder(ViewContestActivity.this)
                .setTitle(getString(R.string.text_error))
                .setMessage(getString(R.string.text_error_cant_save))
                .setPositiveButton(getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        return answer;
    }

    private Dialog ShowFileExist() {
        // OK saves over the existing file through SaveImage and shows a toast; Cancel only closes
        // the dialog, so nothing is written.
        Dialog answer = new AlertDialog.Builder(ViewContestActivity.this)
                .setTitle(getString(R.string.text_warning))
                .setMessage(getString(R.string.text_warning_file_exist))
                .setPositiveButton(getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SaveImage();
                        Toast.makeText(ViewContestActivity.this, "Saving file", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(getString(R.string.text_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        return answer;
    }

    /**
     * Picks a power-of-two decode divisor from the longer side: under 1280 gives 1, under 2560
     * gives 2, under 5120 gives 4, otherwise 8. For 4000 by 3000 the result is 4, so the decode is
     * about 1000 by 750.
     */
    private int GetSampleSize(int width, int height) {
        int max = width > height ? width : height;
        int samplesize;
        if (max < 1280)
            samplesize=1;
        else if (max < 2560)
            samplesize=2;
        else if(max < 5120)
            samplesize=4;
        else
            samplesize=8;
        return samplesize;
    }
}
