package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public final class BlurUtils {

    private BlurUtils() {
    }

    /**
     * A copy of the bitmap scaled by scale and blurred with a box blur of the radius, run once
     * across and once down; null when it cannot be made.
     */
    public static Bitmap blur(Bitmap source, float scale, int radius) {
        try {
            int width = Math.max(1, Math.round(source.getWidth() * scale));
            int height = Math.max(1, Math.round(source.getHeight() * scale));
            Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true)
                    .copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] blurred = new int[pixels.length];
            boxBlur(pixels, blurred, width, height, radius, 1, width);
            boxBlur(blurred, pixels, height, width, radius, width, 1);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Throwable throwable) {
            Logger.logError(throwable);
            return null;
        }
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one direction: lines of
     * length pixels, step apart inside a line and lineStep apart from one line to the next.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int color = in[start + k * step];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }

    /**
     * A square copy of size pixels, cropped from the middle.
     */
    public static Bitmap thumbnail(Bitmap source, int size) {
        return ThumbnailUtils.extractThumbnail(source, size, size);
    }

    /**
     * A copy at half the width and height.
     */
    public static Bitmap downscale(Bitmap source) {
        return Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 2),
                Math.max(1, source.getHeight() / 2), true);
    }
}
