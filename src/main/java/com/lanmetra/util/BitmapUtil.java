package com.lanmetra.util;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static class Converter {
        /**
         * Art for the notification and the media session: at most 512 pixels on a side.
         */
        public static Bitmap convert(Bitmap bitmap) {
            // Example: 2048 × 1024 scales by 0.25 to 512 × 256; smaller art keeps its size.
            float scale = Math.min(1f, 512f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // Either way the result is a new, immutable bitmap.
            return scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true) : bitmap.copy(bitmap.getConfig(), false);
        }
    }
}
