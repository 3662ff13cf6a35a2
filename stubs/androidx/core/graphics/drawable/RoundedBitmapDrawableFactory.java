/*
 * Small working replacement for androidx.core's RoundedBitmapDrawableFactory (no registry here
 * serves androidx.core): wraps a bitmap in a RoundedBitmapDrawable with no corner radius yet.
 */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {
    private RoundedBitmapDrawableFactory() {
    }

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(bitmap);
    }
}
