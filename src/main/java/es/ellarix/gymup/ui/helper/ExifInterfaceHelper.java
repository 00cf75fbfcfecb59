/*
 * Reads the EXIF orientation tag of an image given by URI and converts it to a rotation in
 * degrees, 0, 90, 180 or 270, for the caller to apply.
 */
package es.ellarix.gymup.ui.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import es.ellarix.gymup.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ExifInterfaceHelper {

    /**
     * From an image uri, it gets the rotation angle
     *
     * @param uri An image uri
     **/
    public static int getRotationAngle(Context mContext, Uri uri) {

        ExifInterface ei = null;
        int rotation = 0;
        // Orientation 1 is the EXIF value for normal; it stays in effect when the tag is absent,
        // giving rotation 0.
        int orientation = 1;
        ContentResolver contentResolver = mContext.getContentResolver();

        try {
            ei = new ExifInterface (uri.toString().replace("file://", ""));
        } catch (Exception ex) {
            try {

                // ExifInterface accepts an InputStream only from API 24. Older releases copy the
                // content into a temporary cache file, read it by path, and delete it in finally.
                if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
                    InputStream in = contentResolver.openInputStream(uri);
                    try {
                        ei = new ExifInterface (in);
                    } finally {
                        in.close();
                    }
                } else {
                    File filetemp = File.createTempFile ("img", ContextResourceHelper.getFriendlyMimeType(mContext, contentResolver.getType(uri)), mContext.getCacheDir());
                    try {
                        IOUtils.copy(contentResolver.openInputStream(uri), new FileOutputStream(filetemp));
                        ei = new ExifInterface (filetemp.getAbsolutePath());
                    } finally {
                        filetemp.delete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // If neither route can read the image, 0 is returned, the same as for an unrotated
                // image.
                return rotation;
            }
        }




        try {

            String strOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (strOrientation != null) {
                orientation = Integer.parseInt(strOrientation);
            }

            // Only the three pure rotation values map to degrees. Mirrored and other orientations
            // leave rotation at 0, as does a tag that fails to parse as an integer.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rotation;
    }
}
