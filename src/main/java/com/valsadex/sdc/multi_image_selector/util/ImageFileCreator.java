/*
 * Chooses where a new JPEG file should go and names it from the current time. When external
 * storage is mounted, the file goes in the shared Pictures directory; otherwise it goes in the
 * app's cache directory. Only the File object is built; nothing is written to disk here.
 */
package com.valsadex.sdc.multi_image_selector.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Create an image file.
 */
public class ImageFileCreator {

    public static File createImageFile(Context context) {
        File imageFile;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Using system picture folder.
            File pictureFolder =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The name only goes down to the second, so two calls within the same second produce
            // the same file name.
            String imgName = "sdc_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date());
            imageFile = new File(pictureFolder, imgName + ".jpg");
        } else {
            // Using internal picture folder.
            File pictureFolder = context.getCacheDir();
            String imgName = "sdc_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date());
            imageFile = new File(pictureFolder, imgName + ".jpg");
        }
        return imageFile;
    }
}
