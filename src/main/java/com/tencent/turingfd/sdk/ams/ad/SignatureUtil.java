/*
 * Digest of an installed package's first signing certificate, as lower-case hex, with the given
 * MessageDigest algorithm (for example "SHA1").
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class SignatureUtil {
    public static String getSignatureDigest(Context context, String packageName, String algorithm) throws Exception {
        byte[] cert = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(cert)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
