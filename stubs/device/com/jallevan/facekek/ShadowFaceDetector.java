// Stand-in for the device's face detector (stubs/): Robolectric, the host here, lacks the native
// part of android.media.FaceDetector. This one finds the face in the bitmap's own pixels: the
// skin-coloured region, if it is large, solid and upright (taller than wide), with its centre as
// the midpoint and an eye distance of 0.4 of its width.
package com.jallevan.facekek;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static final int MIN_WIDTH = 20;
    private float midX;
    private float midY;
    private float eyesDist;

    static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return r > 95 && g > 40 && b > 20 && r > b && r - g > 15 && r - Math.min(g, b) > 15;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long sumX = 0;
        long sumY = 0;
        int n = 0;
        int left = w, right = -1, top = h, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(pixels[y * w + x])) {
                    sumX += x;
                    sumY += y;
                    n++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        int width = right - left + 1;
        int height = bottom - top + 1;
        if (n == 0 || width < MIN_WIDTH || height <= width || 2 * n < width * height) {
            return 0;
        }
        midX = (float) sumX / n;
        midY = (float) sumY / n;
        eyesDist = width * 0.4f;
        // Reports at most one face, unlike android.media.FaceDetector, which can report several up
        // to maxFaces. fft_get_face ignores the index i.
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDist);
        ReflectionHelpers.setField(face, "mConfidence", FaceDetector.Face.CONFIDENCE_THRESHOLD);
    }
}
