package com.altemex.device;

import android.util.Base64;

import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5) with the app secret as key; the result is Base64 without line breaks.
 */
public final class DesUtils {
    private static final String TAG = "DesUtils";

    private DesUtils() {
    }

    /** Returns "" when there is no usable key (a secret shorter than 8 bytes) or on failure. */
    public static String encode(String data) {
        String secret = SdkConfig.getAppSecret();
        // Without a secret there is no key, so an empty string is returned instead of an
        // exception.
        if (data == null || secret == null) {
            return "";
        }
        try {
            // DESKeySpec takes the first 8 bytes of the UTF-8 secret and throws on fewer; the
            // catch turns that into "".
            DESKeySpec keySpec = new DESKeySpec(secret.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            SdkLogMgr.e(TAG, "encode:" + e);
            return "";
        }
    }
}
