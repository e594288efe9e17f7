/*
 * Adds a file to the Android media store or removes it, and holds static lists and values that
 * several screens share. On API 20 and above, insertMedia writes a row with the path, MIME type
 * and time added into the video, image or audio table, chosen by the exact type string.
 * deleteMedia removes the rows whose DATA column equals the file's absolute path. Below API 20,
 * both methods send a broadcast for the file's URI and write no row themselves. The static fields
 * are process-wide globals with no synchronization.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pe.talrolor.calculatorvault.Audio.AudioItem;
import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;

public class MediaScanner {
    public static ArrayList<AudioItem> audioFiles=new ArrayList<AudioItem>();
    public static ArrayList<String> selectedPaths = new ArrayList<>();
    public static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    /**
     * Starts at -1, which no list index can equal, so a read before any assignment points outside
     * every list.
     */
    public static int selectedIndex= -1;
    public static ArrayList<MediaItem> lockerImages=new ArrayList<MediaItem>();
    public static ArrayList<MediaItem> selectedImages=new ArrayList<MediaItem>();;
    /**
     * These strings start non-null, so calling methods on them before they are assigned does not
     * throw.
     */
    public static String videoName = new String();
    public static String videoPath = new String();
    public static String shareDirPath = new String();

    public static void insertMedia(Context context,File file,String type){
        if (Build.VERSION.SDK_INT >= 20){
            if(type.equals("video/*")){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.MIME_TYPE, type);
                // DATE_ADDED is in seconds since 1970, as the media store and the pickers' date
                // sort read it.
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                // The Uri returned for the new row is ignored, so a failed insert goes unnoticed
                // here.
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            else if(type.equals("image/*")){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE, type);
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else if(type.equals("audio/*")){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Audio.Media.MIME_TYPE, type);
                values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

        }
        else if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 the broadcast asks the media scanner to scan this one file, and the
            // scanner adds the row itself.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(scanFileIntent);

        } else {

           // Same scan broadcast as the API 19 branch, built with the two-argument Intent
           // constructor instead of setData.
           context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));
        }

    }

    public static void deleteMedia(Context context,File file,String type){
        if (Build.VERSION.SDK_INT >= 20){
            if(type.equals("video/*")){
                String[] args={file.getAbsolutePath()};
                // The path is bound through the ? placeholder, so quotes in a file name are not
                // read as SQL. A path with no matching row deletes nothing.
                context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.Media.DATA + "= ?",args);
            }else if(type.equals("audio/*")){
                String[] args={file.getAbsolutePath()};
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA + "= ?",args);
            }
            else{
                String[] args={file.getAbsolutePath()};
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA + "= ?",args);
            }
        }
        else if (Build.VERSION.SDK_INT >= 19) {

            // Below API 20 no row is deleted here. The broadcast only asks the scanner to check
            // the path again.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(scanFileIntent);

        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.fromFile(file)));

        }
    }


    }
