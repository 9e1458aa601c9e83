/*
 * Robolectric shadow standing in for android-gif-drawable's native GIF decoder, as GifImageView,
 * GifImageButton and GifTextView reach it through pl.droidsonroids.gif.GifViewUtils. Rule: a GIF
 * drawable is never built (that would load libpl_droidsonroids_gif.so), so setResource and
 * setGifImageUri report "not handled" and the view falls back to plain ImageView loading: the
 * resource or URI is shown as a still drawable. Inflated src/background attributes take the same
 * path. List it in robolectric.properties: shadows=com.garmelio.learnchinese.shadows.ShadowGifViewUtils
 */
package com.garmelio.learnchinese.shadows;

import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }

    @Implementation
    protected static boolean setGifImageUri(ImageView view, Uri uri) {
        return false;
    }
}
