/*
 * Loads an image from a URL into an ImageView as a circle: the download and the cropping run on a
 * new thread, and only the final bitmap is set on the main thread.
 */
package com.torderia.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DisplayTool {

    /**
     * Downloads the image on a worker thread, crops it to a circle and sets it on the main thread.
     */
    public static void loadRoundImage(Context context, final String url, final ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream gives null when the bytes are not an image; the view then keeps
                    // what it showed before.
                    if (bitmap == null) {
                        return;
                    }
                    final Bitmap round = toRound(bitmap);
                    // Views may only be touched on the main thread, so the result is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(round);
                        }
                    });
                } catch (IOException e) {
                    // A failed download is only logged, and the view is left unchanged.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static Bitmap toRound(Bitmap bitmap) {
        // The shader is anchored at the top-left corner, so a 300×200 image gives size 200 and a
        // circle of radius 100 centred at (100,100), drawn from the left 200 columns.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
