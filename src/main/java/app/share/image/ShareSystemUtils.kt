/*
 * Saves a bitmap as a full-quality PNG under a new name in the cache folder images, giving null
 * instead of throwing when that fails.
 */
package app.share.image

import android.graphics.Bitmap

import com.xiangzi.libcommon.AppGlobals

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ShareSystemUtils {

    /**
     * Writes the bitmap as a PNG to a new file in the app's cache folder "images", which
     * res/xml/file_paths.xml hands to the FileProvider; null when no file can be written.
     */
    fun saveBitmapToFile(bitmap: Bitmap): File? {
        val dir = File(AppGlobals.application.cacheDir, "images")
        // A plain file already named images fails both checks, since mkdirs returns false where a
        // file exists, so nothing is written.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return try {
            val file = File.createTempFile("share_", ".png", dir)
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // When compress reports failure, the half-written file is removed and no file is
            // returned.
            if (written) file else {
                file.delete()
                null
            }
        } catch (e: IOException) {
            null
        }
    }
}
