/*
 * Turns any bitmap into a circular avatar of a fixed on-screen size. Size and margin are dp,
 * converted with the system display density. A shader matrix maps the source's centred square onto
 * a square output of sizePx, and only a circle is painted on it. key() includes both parameters,
 * so Picasso caches each size and margin pair separately.
 */
package com.drarolia.consumer.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for avatars: the centre square of the image, scaled to size dp across
 * and cut to a circle inset by margin dp.
 */
public class CircleTransformation implements Transformation {
    private final int size;
    private final int margin;

    public CircleTransformation(int size, int margin) {
        this.size = size;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Rounded to whole pixels and kept at least 1, because a bitmap of zero size cannot be
        // created; size 40 at density 2.0 gives 80.
        int sizePx = Math.max(1, Math.round(size * density));
        float marginPx = margin * density;
        int side = Math.min(source.getWidth(), source.getHeight());
        float scale = (float) sizePx / side;

        // Centres the square on the output before scaling it to sizePx.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        matrix.postScale(scale, scale);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        // The radius is half the output less the margin: an 80 px output with a 2 dp margin at
        // density 2.0 gets radius 36, which leaves a 4 px band unpainted at the edge.
        new Canvas(output).drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - marginPx, paint);

        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle(size=" + size + ", margin=" + margin + ")";
    }
}
