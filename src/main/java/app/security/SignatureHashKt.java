/*
 * Builds a text fingerprint of the app's signing certificates by hashing each one with SHA-1 and
 * joining the Base64 digests with colons. Lookup or algorithm failures give an empty string
 * instead of an exception.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

public final class SignatureHashKt {
    @NotNull
    public static final String getSigningHash(@NotNull Context context) {
        String x = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Flag 64 is PackageManager.GET_SIGNATURES, which makes the package info carry the
            // signatures array.
            Signature[] signatures = packageManager.getPackageInfo(packageName, 64).signatures;
            StringBuilder sb = new StringBuilder();
            MessageDigest instance = MessageDigest.getInstance("SHA1");
            // digest() resets the MessageDigest, so each signature is hashed on its own. Base64
            // flag 0 (DEFAULT) adds line breaks, so each encoded entry ends with a newline before
            // its colon.
            for (Signature signature : signatures) {
                instance.update(signature.toByteArray());
                sb.append(Base64.encodeToString(instance.digest(), 0));
                sb.append(":");
            }
            boolean hasEntries = false;
            // With at least one signature the builder ends in ':', and that last character is
            // removed, so two signatures give "a:b".
            if (sb.length() > 0) {
                hasEntries = true;
            }
            // drop the trailing separator
            if (hasEntries) {
                sb.setLength(sb.length() - 1);
            }
            String hash = sb.toString();
            return hash;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        // Reached only when the package lookup or the SHA1 lookup threw.
        return x;
    }
}
