/*
 * Obtains a photo for an Activity, either from a gallery uri or from a camera capture, and reports
 * a file path, an orientation string and a source code through ImagePickerInterface.
 * SetImagePickerListener must be called first, because it supplies both the callback target and
 * the Activity used for strings, the content resolver and startActivityForResult. The camera flow
 * is split in two. StartPickFromCamera creates m_photo and a MediaStore row and launches the
 * capture. Later, PickImageFromCamera receives the returned intent and uses that saved state to
 * find the picture. Failures in the gallery and capture-result paths go to onErrorWhilePick, and
 * failures while launching the capture go to onStartPickFromCameraError.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.raltalio.photowipe.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePicker {

    /**
     * Request codes for the gallery and camera intents. The owning activity matches them in
     * onActivityResult.
     */
    public static final int PICK_IMAGE_REQUEST = 301;
    public static final int PICK_IMAGE_CAMERA = 303;

    /**
     * Values sent as pickSource: LIBRARY for a local file, CAMERA for a capture, and PICASA for a
     * bitmap copied from a uri that has no file path.
     */
    public static final int PICK_SOURCE_LIBRARY = 701;
    public static final int PICK_SOURCE_CAMERA = 702;
    public static final int PICK_SOURCE_PICASA = 703;

    Activity m_Activity;
    ImagePickerInterface m_pickerCaller;

    private Uri mCapturedImageURI;

    public void SetImagePickerListener(ImagePickerInterface l) {
        m_pickerCaller = l;
        // The listener is cast to Activity, so any argument that is not an Activity throws
        // ClassCastException.
        m_Activity = (Activity)l;
    }

    public void PickImageFromGallery(Uri dataUri)
    {
        SystemOperations.ShowLog("Wipeout", "Activity.RESULT_OK");

        SystemOperations.ShowLog("Wipeout", "uri = " + dataUri.toString());
        if (dataUri.equals(Uri.EMPTY)){
            m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
            return;
        }
        // The orientation is read before the path, but it is passed on only in the local-file
        // branch.
        String orient = SystemOperations.GetOrientationFromUri(dataUri, m_Activity);
        SystemOperations.ShowLog("Wipeout", "Got the orientation");
        String realPath = SystemOperations.getPathFromUri(dataUri, m_Activity);

        SystemOperations.ShowLog("Wipeout", "Got the path!!! = " + realPath);
        if (realPath == null){
            // no local file behind the uri: load the bitmap and store a temporary copy
            try
            {
                Bitmap bmp = MediaStore.Images.Media.getBitmap(m_Activity.getContentResolver(), dataUri);

                if (bmp == null){
                    SystemOperations.ShowLog("Wipeout", "bmp = null");
                    m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
                    return;
                }

                SystemOperations.ShowLog("Wipeout", "bmp w = " + bmp.getWidth() + ", h = " + bmp.getHeight());

                // The name share_t.jpg is fixed, so each such pick overwrites the last copy. No
                // orientation is sent for this copy.
                String outPut = SystemOperations.GetTempFolderPath() + File.separator + "share_t.jpg";

                FileOutputStream out = new FileOutputStream(outPut);
                // 100 is the highest JPEG quality. A false return is only logged, and the path is
                // still reported as picked.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out))
                    SystemOperations.ShowLog("Wipeout", "haven't saved");
                out.close();

                m_pickerCaller.onPicturePicked(outPut, null, PICK_SOURCE_PICASA);

            }
            catch (FileNotFoundException e)
            {
                SystemOperations.ShowLog("Wipeout", "FileNotFoundException");
                e.printStackTrace();
                m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
            }
            catch (IOException e)
            {
                SystemOperations.ShowLog("Wipeout", "IOException");
                e.printStackTrace();
                m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
            }
        }
        else {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // inJustDecodeBounds reads only the header and allocates no pixels. outMimeType stays
            // null when the file cannot be decoded, which rejects unreadable or non-image paths.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(realPath, options);

            if (options.outMimeType == null){
                m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
                return;
            }

            m_pickerCaller.onPicturePicked(realPath, orient, PICK_SOURCE_LIBRARY);
        }
    }

    /**
     * Written by StartPickFromCamera and read here, so PickImageFromCamera must only run after a
     * capture launched by that method.
     */
    File m_photo;
    public void PickImageFromCamera(Intent data)
    {

        // When the camera wrote to the file path (the HTC branch), that file is used, with the
        // orientation taken from the returned uri, or "0" when no intent data came back.
        if (m_photo.exists()){
            SystemOperations.ShowLog("Wipeout", "m_photo exists... " + m_photo.getAbsolutePath());
            m_pickerCaller.onPicturePicked(m_photo.getAbsolutePath(),
                            data == null ? "0" : SystemOperations.getImageOrientation(data.getData(), m_Activity),
                            PICK_SOURCE_CAMERA);
            return;
        }
        SystemOperations.ShowLog("Wipeout", "m_photo doesn't exist... take data");
        // With no intent data, the picture is found through mCapturedImageURI, the MediaStore row
        // made before the capture. The EXIF attribute is combined with the MediaStore orientation,
        // and "0" is kept if ExifInterface cannot read the file.
        if (data == null) {
            SystemOperations.ShowLog("Wipeout", "It's a motorola Xoom gues");
            String picPath = SystemOperations.getPathFromUri(mCapturedImageURI, m_Activity);
            SystemOperations.ShowLog("Wipeout", "path for picture is = " + picPath);
            String orientation = SystemOperations.getImageOrientation(mCapturedImageURI, m_Activity);
            String exifOrient = "0";
            try {
                ExifInterface exif = new ExifInterface(picPath);
                String attrExif = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                SystemOperations.ShowLog("Wipeout", "exif attr = " + attrExif);
                exifOrient = SystemOperations.GetOrientFromExifAttr(attrExif, orientation);
            }
            catch (IOException e) {
            }
            m_pickerCaller.onPicturePicked(picPath, exifOrient, PICK_SOURCE_CAMERA);
            return;
        }
        else

            SystemOperations.ShowLog("Wipeout", "no one variant has been chosed");


        Uri uri = data.getData();
        if (uri != null)
        {
            try
            {
                // A null path makes new File throw. That exception, like any other here, ends in
                // onErrorWhilePick.
                String realPath = SystemOperations.getPathFromUri(uri, m_Activity);

                String orientation = SystemOperations.getImageOrientation(uri, m_Activity);
                SystemOperations.ShowLog("Wipeout", "orient = " + orientation);
                SystemOperations.ShowLog("Wipeout", "realPath = " + realPath);
                File f = new File(realPath);
                if (f.exists()){
                    m_pickerCaller.onPicturePicked(f.getAbsolutePath(),
                                    orientation,
                                    PICK_SOURCE_CAMERA);
                }
                else{
                    SystemOperations.ShowLog("Wipeout", "file not exist, can't load photo file");
                    m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
                }

            } catch (Exception e)
            {
                m_pickerCaller.onErrorWhilePick(m_Activity.getString(R.string.text_error));
            }
        }
    }

    public void StartPickFromCamera()
    {
        try
        {

            SystemOperations.ShowLog("Wipeout", "OnCameraSelected");


            // The timestamp in the name gives each capture its own file. The exists check only
            // covers a name clash.
            m_photo = new File(SystemOperations.GetTempFolderPath(),
                    "camera_temp_" + System.currentTimeMillis() + ".jpg");
            if (m_photo.exists()) {

                DeletePhotoFile(m_photo);
            }

            SystemOperations.ShowLog("Wipeout", "m_photo init");

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, m_photo.getName());
            // insert creates an empty image row whose uri the camera can write into. A null return
            // makes toString throw, and the generic catch then reports a start error.
            mCapturedImageURI = m_Activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            SystemOperations.ShowLog("Wipeout", "mCapturedImageURI = " + mCapturedImageURI.toString());
            SystemOperations.ShowLog("Wipeout", "m_photo.getAbsolutePath() = " + m_photo.getAbsolutePath());

            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            // One branch passes the file path String as EXTRA_OUTPUT and the other passes the
            // MediaStore uri, which is why PickImageFromCamera checks m_photo first.
            if (SystemOperations.IsHtc()) {
                SystemOperations.ShowLog("Wipeout", "Device is htc");
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                m_photo.getAbsolutePath());
            } else {
                SystemOperations.ShowLog("Wipeout", "Device is not htc");
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mCapturedImageURI);
            }
            SystemOperations.ShowLog("Wipeout", "Start activity for result");
            m_Activity.startActivityForResult(photoIntent, PICK_IMAGE_CAMERA);
        }
        catch (UnsupportedOperationException e)
        {

            // Both catch blocks report the same start error.
            m_pickerCaller.onStartPickFromCameraError(m_Activity.getString(R.string.text_error));

        } catch (Exception e) {
            m_pickerCaller.onStartPickFromCameraError(m_Activity.getString(R.string.text_error));
        }

    }

    private void DeletePhotoFile(File photo)
    {
        // A failed delete is only logged, and the capture still proceeds.
        if(!photo.delete())
        {
            Log.e("Wipeout", "Can't delete temp photo file!");
        }
    }

}
