/*
 * Static helpers for logging, for folders under a "Wipeout" directory on external storage that are
 * made on demand, for reading raw resource text and for resolving image URIs to file paths and
 * orientations. The MediaStore lookups use managedQuery before Honeycomb and
 * CursorLoader.loadInBackground after it, and each reads only the first row. getPathFromUri and
 * GetOrientationFromUri pick a lookup by URI scheme, and most lookup failures become null or "0"
 * rather than exceptions. The writer and cursor fields are static and shared by all callers.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemOperations {
    /**
     * Must be assigned before CloseWriteFile, which flushes and closes it without a null check.
     */
    static FileWriter writer;
    /**
     * Assigned only by getPath's Honeycomb-and-later branch; the other lookups use local cursors.
     */
    private static Cursor cursor;

    public static void ShowLog(String mask, String text) {
        // Every message is logged at warn level, with mask as the tag.
        Log.w(mask, text);
    }

    // close the shared file writer
    public static void CloseWriteFile() {
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // temp cache dir
    public static File GetTempDirectory() {
        // mkdirs also makes the Wipeout and .temp parents; its result is not checked, so the
        // folder may not exist after a failure.
        File dir = new File(Environment.getExternalStorageDirectory()
                .toString()
                + File.separator
                + "Wipeout"
                + File.separator
                + ".temp"
                + File.separator
                + ".cache");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    // dir for store photo to share
    public static String GetTempFolderPath() {

        // Sibling of the .cache folder, but returns the path as a String rather than a File.
        String tempPath = Environment.getExternalStorageDirectory().toString()
                + File.separator + "Wipeout" + File.separator + ".temp" + File.separator + ".share";

        File dirTemp = new File(tempPath);
        if (!dirTemp.exists())
            dirTemp.mkdirs();
        return tempPath;
    }

    // app folder on external storage
    public static String GetTouchRetouchFolderPath() {
        String tempPath = Environment.getExternalStorageDirectory().toString()
                + File.separator + "Wipeout";

        File dirTemp = new File(tempPath);
        if (!dirTemp.exists())
            dirTemp.mkdirs();
        return tempPath;
    }

    // get string from resource
    public static String GetStringForResource(int res, Context context) {
        // Reads line by line and appends "\n" to each, so line endings become "\n" and non-empty
        // output ends with one; "a\r\nb" gives "a\nb\n". The platform default charset is used.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(res)));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // stop at a failed read and keep what was read
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns what was read so far, or an empty string if nothing was read.
        return sb.substring(0);
    }

    // stripExtension
    public static String stripExtension(String str) {
        // Handle null case specially.

        if (str == null)
            return null;

        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos == -1)
            return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
    }

    public static boolean IsHtc() {
        // Case-sensitive substring match on Build.BRAND: "htc_europe" matches, "HTC" does not.
        if (Build.BRAND.contains("htc"))
            return true;
        else
            return false;
    }

    /**
     * Returns null for URIs containing "androzip" and for schemes other than file and content.
     * File URIs are matched by path suffix in MediaStore, and content URIs are queried directly.
     */
    public static String GetOrientationFromUri(Uri uri, Activity activity) {
        String orientation = null;
        if (uri.toString().contains("androzip"))
            return null;

        try {
            if (uri.getScheme().equalsIgnoreCase("file")) {
                orientation = GetImageOrientationPath(uri.getPath(), activity);
            } else if (uri.getScheme().equalsIgnoreCase("content")) {
                orientation = getImageOrientation(uri, activity);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return orientation;
    }

    // convert uri to real path
    public static String getPathFromUri(Uri originalUri, Activity activity) {
        String fixedPath = null;
        try {
            if (originalUri.getScheme().equalsIgnoreCase("file")) {
                // convert uri to string and path
                String path = originalUri.getPath();
                fixedPath = GetPathWithCheck(path, activity);
                if (fixedPath == null && originalUri.toString().contains("/sdcard")) {
                    fixedPath = originalUri.toString()
                            .substring(originalUri.toString().indexOf("/sdcard"));
                }
            } else if (originalUri.getScheme().equalsIgnoreCase("content")) {
                // MediaStore image URIs are queried directly for the DATA column. Other content
                // URIs containing "/sdcard" take the substring first and replace it only when a
                // MediaStore suffix match is found.
                if (originalUri.toString().contains("content://media/external/images/media/")) {
                    fixedPath = getPath(originalUri, activity);
                    ShowLog("Wipeout", "path = " + fixedPath);
                } else if (originalUri.toString().contains("/sdcard")) {
                    fixedPath = originalUri.toString()
                            .substring(originalUri.toString().indexOf("/sdcard"));
                    ShowLog("Wipeout", "looking for a path = " + fixedPath);
                    String alternativePath = GetPathWithCheck(fixedPath, activity);
                    if (alternativePath != null)
                        fixedPath = alternativePath;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return fixedPath;
    }


    private static String GetPathWithCheck(String path, Activity activity) {
        // The "%" prefix makes LIKE match any stored DATA path ending with path, so
        // "/sdcard/DCIM/a.jpg" matches "/mnt/sdcard/DCIM/a.jpg" and the first row wins. "%" or "_"
        // inside path also act as wildcards.
        String[] projection = {MediaStore.Images.Media.DATA};
        String[] selectionArgs = {"%" + path};
        try {
            // managedQuery below Honeycomb; on later versions loadInBackground runs the same query
            // synchronously on the calling thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.DATA
                                + " LIKE ?", selectionArgs, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                ShowLog("Wipeout", "column_index = " + column_index);
                cursor.moveToFirst();
                String foundPath = cursor.getString(column_index);
                cursor.close();
                return foundPath;
            } else {
                CursorLoader cursorLoader = new CursorLoader(activity,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA
                                + " LIKE ?",
                        selectionArgs,
                        null);
                Cursor cursor = cursorLoader.loadInBackground();
                cursor.moveToFirst();
                String foundPath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cursor.close();
                return foundPath;
            }
        } catch (Exception ignored) {
            ShowLog("Wipeout", "Catched exception");
            // Reached for an empty result as well, since getString after a failed moveToFirst
            // throws.
            return null;
        }
    }


    public static String getPath(Uri uri, Activity activity) {

        // Has no try block: a failed query or an empty cursor throws to the caller, which
        // getPathFromUri catches.
        String[] projection = {MediaStore.Images.Media.DATA};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Cursor cursor = activity.managedQuery(uri, projection, null, null,
                    null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else {
            CursorLoader cursorLoader = new CursorLoader(activity, uri,
                    projection, null, null, null);
            cursor = cursorLoader.loadInBackground();
            cursor.moveToFirst();
            String path = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
            return path;
        }

    }

    // get orientation of uri
    public static String getImageOrientation(Uri uri, Activity activity) {
        // Reads the ORIENTATION column of the row the content URI points at, and gives "0" on any
        // failure.
        try {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Cursor cursor = activity.managedQuery(uri, projection, null, null,
                        null);
                int col_orient_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                cursor.moveToFirst();
                String ori = cursor.getString(col_orient_index);
                cursor.close();
                return ori;
            } else {
                CursorLoader cursorLoader = new CursorLoader(activity, uri,
                        projection, null, null, null);
                Cursor cursor = cursorLoader.loadInBackground();
                cursor.moveToFirst();
                String ori = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                cursor.close();
                return ori;
            }
        } catch (Exception ignored) {

        }
        return "0";
    }

    /**
     * Uses the same suffix LIKE match as GetPathWithCheck, but reads ORIENTATION, and gives "0" if
     * no row is found or the query fails.
     */
    public static String GetImageOrientationPath(String imagePath, Activity activity) {
        try {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            String[] selectionArgs = {"%" + imagePath};
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.DATA
                                + " LIKE ?", selectionArgs, null);
                int col_orient_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                ShowLog("Wipeout", "col_orient_index = " + col_orient_index);
                cursor.moveToFirst();
                String ori = cursor.getString(col_orient_index);
                cursor.close();
                return ori;
            } else {
                CursorLoader cursorLoader = new CursorLoader(activity,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA
                                + " LIKE ?",
                        selectionArgs,
                        null);
                Cursor cursor = cursorLoader.loadInBackground();
                cursor.moveToFirst();
                String ori = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                cursor.close();
                return ori;
            }
        } catch (Exception ignored) {
            ShowLog("Wipeout", "Can't take image orientation");
        }
        return "0";
    }

    public static String GetOrientFromExifAttr(String orientation, String orientationUri) {
        // Maps EXIF orientation codes to degrees only when orientationUri is null: ("6", null)
        // gives "90" and ("3", null) gives "180". Any other code, or a non-null orientationUri
        // such as ("6", "0"), gives null.
        if (orientation.equals("6") && orientationUri == null)
            return "90";
        else if (orientation.equals("3") && orientationUri == null)
            return "180";
        else if (orientation.equals("8") && orientationUri == null)
            return "270";
        return null;
    }
}
