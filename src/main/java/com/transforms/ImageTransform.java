/*
 * A Picasso transformation that centre-crops the picture to a square, then paints that square
 * through a BitmapShader onto a circle in a new bitmap, leaving the corners transparent. Every
 * input is replaced by a new bitmap, and the bitmaps that are no longer needed are recycled.
 */
package com.transforms;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops a picture to a circle, for avatars.
 */
public class ImageTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // This centres the crop: a 400x300 picture gives size 300, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // When the crop covers the whole picture, createBitmap can hand back source itself. That
        // bitmap must not be recycled yet, because the shader still draws from it.
        if (square != source) {
            source.recycle();
        }
        // getConfig can return null. ARGB_8888 is used then, which also has the alpha channel the
        // transparent corners need.
        Bitmap circle = Bitmap.createBitmap(size, size, square.getConfig() != null ? square.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // The square was only the shader's source; once the circle is drawn it is no longer
        // needed.
        square.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key. It is constant, so every output of this
        // transformation carries the same one.
        return "circle";
    }
}
