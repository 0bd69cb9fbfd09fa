/*
 * Builds a Glide bitmap transformation. The source is cropped to the target size and painted
 * through a shader into a rounded rectangle, and when a border width is set it is also outlined
 * with a stroke. The public constructors fill five settings through one private constructor.
 * equals, hashCode and updateDiskCacheKey cover the same five, so different settings never share a
 * cache entry.
 */
package com.lorledex.vkdrive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Center-crops the image, rounds its corners and draws a border along the rounded edge. A radius
 * of half the side or more gives a circle. Sizes are in pixels; without an output size the size
 * Glide asks for is used.
 */
public class BitmapBorderTransformation extends BitmapTransformation {
    private static final String ID = "com.lorledex.vkdrive.view.BitmapBorderTransformation";
    /**
     * Prefix of the disk cache key, marking entries made by this class.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final int _borderSize;
    private final float _radius;
    private final int _borderColor;
    private final int _width;
    private final int _height;

    /**
     * Rounded size x size square without a border.
     */
    public BitmapBorderTransformation(Context context, float radius, int size) {
        this(context, radius, size, size);
    }

    /**
     * Rounded width x height image without a border.
     */
    public BitmapBorderTransformation(Context context, float radius, float width, int height) {
        // The float width is truncated, so 10.7 becomes 10.
        this(0, radius, 0, (int) width, height);
    }

    /**
     * Border only. Sizes of 0 make transform use the size Glide asks for.
     */
    public BitmapBorderTransformation(Context context, int borderSize, float radius, int borderColor) {
        this(borderSize, radius, borderColor, 0, 0);
    }

    /**
     * Bordered size x size square.
     */
    public BitmapBorderTransformation(Context context, int borderSize, float radius, int borderColor, int size) {
        this(borderSize, radius, borderColor, size, size);
    }

    private BitmapBorderTransformation(int borderSize, float radius, int borderColor, int width, int height) {
        _borderSize = borderSize;
        _radius = radius;
        _borderColor = borderColor;
        _width = width;
        _height = height;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = _width > 0 ? _width : outWidth;
        int height = _height > 0 ? _height : outHeight;
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, width, height);
        // The radius is capped at half the shorter side: a 100 x 60 target with radius 50 draws
        // with 30.
        float radius = Math.min(_radius, Math.min(width, height) / 2f);

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        RectF rect = new RectF(0, 0, width, height);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The crop is exactly width x height, so the shader maps it one to one onto the rectangle.
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (_borderSize > 0) {
            // The stroke is centred on its path, so the path is inset by half the stroke to keep
            // the whole border inside the image.
            float half = _borderSize / 2f;
            rect.inset(half, half);
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(_borderSize);
            border.setColor(_borderColor);
            // Example: border 4 and radius 20 stroke a path of radius 18, whose outer edge lands
            // back at radius 20.
            canvas.drawRoundRect(rect, radius - half, radius - half, border);
        }
        // Detaches the result from the canvas before it is returned.
        canvas.setBitmap(null);

        // centerCrop can hand back the source itself; only a separate crop goes back to the pool.
        if (cropped != toTransform) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapBorderTransformation)) {
            return false;
        }
        BitmapBorderTransformation other = (BitmapBorderTransformation) o;
        // Compares the same five fields that hashCode and the cache key use, which keeps the three
        // consistent.
        return _borderSize == other._borderSize && _radius == other._radius && _borderColor == other._borderColor
                && _width == other._width && _height == other._height;
    }

    @Override
    public int hashCode() {
        int result = ID.hashCode();
        result = 31 * result + _borderSize;
        result = 31 * result + Float.floatToIntBits(_radius);
        result = 31 * result + _borderColor;
        result = 31 * result + _width;
        result = 31 * result + _height;
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // 20 bytes: five 4-byte values, the float included.
        messageDigest.update(ByteBuffer.allocate(20).putInt(_borderSize).putFloat(_radius).putInt(_borderColor)
                .putInt(_width).putInt(_height).array());
    }
}
