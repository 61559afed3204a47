/*
 * Writes a bitmap as a JPEG at quality 100 into the shared Pictures directory under the given
 * name.
 */
package com.torderia.common.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    //保存图片到系统相册目录
    public static void savePic(Bitmap bitmap, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // A write failure is only logged; the caller is not told.
            e.printStackTrace();
        }
    }
}
