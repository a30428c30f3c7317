/*
 * Callbacks through which ImagePicker reports a picked photo, or a failure, to its owning
 * activity.
 */
package com.raltalio.photowipe.activity;

public interface ImagePickerInterface
{
    public void onPicturePicked(String picPath, String picOrient, int pickSource);
    public void onErrorWhilePick(String error);
    public void onStartPickFromCameraError(String error);
}
