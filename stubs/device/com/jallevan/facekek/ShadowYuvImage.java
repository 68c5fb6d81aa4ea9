// Stand-in for the device's frame conversion (stubs/): Robolectric, the host here, lacks the
// native part of YuvImage.compressToJpeg. This one turns the NV21 frame's rectangle into RGB and
// writes it as a JPEG.
package com.jallevan.facekek;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Unlike the platform YuvImage, which rejects bad quality or an out-of-bounds rect and
        // also reads YUY2 with its strides, this reads every frame as NV21 with row stride equal
        // to width.
        byte[] data = realYuvImage.getYuvData();
        int w = realYuvImage.getWidth();
        int h = realYuvImage.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * w + x] & 0xff;
                int vu = w * h + (y / 2) * w + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8
                        | clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
