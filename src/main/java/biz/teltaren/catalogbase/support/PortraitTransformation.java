/*
 * Glide transformation that copies one sub-rectangle of the given ratio from the source into a
 * pooled bitmap of the same size. The crop size depends only on the source's size, so outWidth and
 * outHeight do not affect it. The disk-cache key, equals and hashCode all come from ratio and
 * verticalBias, so Glide treats two instances with the same pair as one transformation and shares
 * their cached results.
 */
package biz.teltaren.catalogbase.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops an image to a portrait of the given width-to-height ratio. The crop spans the whole width
 * or height; verticalBias places it between the top (0) and the bottom (1) of a tall image.
 */
public class PortraitTransformation extends BitmapTransformation {
    private final float ratio;
    private final float verticalBias;

    public PortraitTransformation(Context context, float ratio, float verticalBias) {
        this.ratio = ratio;
        this.verticalBias = verticalBias;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Widest crop of the ratio that fits: a 1000x1000 source at ratio 0.75 gives cropWidth
        // min(1000, 750) = 750, then cropHeight min(1000, round(750 / 0.75)) = 1000.
        int cropWidth = Math.min(width, Math.round(height * ratio));
        int cropHeight = Math.min(height, Math.round(cropWidth / ratio));
        // Horizontal slack is always split evenly, so the crop is centred left to right. Only the
        // vertical slack follows verticalBias: a 600x1000 source at 0.75 gives a 600x800 crop and
        // top = round(200 * bias), 0 at bias 0 and 200 at bias 1.
        int left = (width - cropWidth) / 2;
        int top = Math.round((height - cropHeight) * verticalBias);
        // A source with a null config falls back to ARGB_8888, so pool.get always receives a
        // config.
        Bitmap result = pool.get(cropWidth, cropHeight, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, cropWidth, cropHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Both parameters go into the key, so results cached for another ratio or bias are not
        // reused.
        messageDigest.update(("PortraitTransformation" + ratio + ":" + verticalBias).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PortraitTransformation && ((PortraitTransformation) other).ratio == ratio
                && ((PortraitTransformation) other).verticalBias == verticalBias;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(ratio) * 31 + Float.hashCode(verticalBias);
    }
}
