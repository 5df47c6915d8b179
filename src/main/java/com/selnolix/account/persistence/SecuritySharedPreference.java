/*
 * Wraps one SharedPreferences file so that stored names and values are both Base64 AES ciphertext.
 * The constructor derives the key once: a SHA-256 of the ANDROID_ID string joined to the package
 * name, cut to its first 16 bytes. Reads encrypt the name to find the entry, then decrypt its
 * value. Writes go through SecurityEditor, an inner class that uses the outer key and the same
 * cipher helpers.
 */
package com.selnolix.account.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.selnolix.account.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose names and values are stored AES-encrypted, with a key derived from the
 * device's ANDROID_ID and the app's package name. A value that can't be read back gives the
 * caller's default.
 */
public class SecuritySharedPreference {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SharedPreferences mSharedPreferences;
    private final SecretKeySpec mKey;

    public SecuritySharedPreference(Context context, String name, int mode) {
        mSharedPreferences = context.getSharedPreferences(name, mode);
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + context.getPackageName();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // Keeping 16 of SHA-256's 32 bytes gives a 128-bit AES key.
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key, String defValue) {
        // The lookup only works because the same key and mode always turn the same name into the
        // same ciphertext, so encrypt(key) matches the stored entry name.
        String value = decrypt(mSharedPreferences.getString(encrypt(key), null));
        return value == null ? defValue : value;
    }

    public long getLong(String key, long defValue) {
        // Longs are stored as decimal strings, so putLong(7200) reads back here as 7200; text that
        // is not a number falls back to defValue.
        String value = getString(key, null);
        try {
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public SecurityEditor edit() {
        return new SecurityEditor(mSharedPreferences.edit());
    }

    private String encrypt(String plain) {
        try {
            // A new Cipher is created on every call, so no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            // NO_WRAP keeps the Base64 on one line, so no newline ends up inside a preference name
            // or value.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return null for a missing value or one that does not decrypt with this key
     */
    private String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as text that is not Base64 or does not decrypt, is logged and then
            // treated as a missing value.
            LogUtil.e("decrypt preference failed: " + e);
            return null;
        }
    }

    public class SecurityEditor {
        private final SharedPreferences.Editor mEditor;

        private SecurityEditor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        /**
         * A null value removes the entry, as with SharedPreferences.
         */
        public SecurityEditor putString(String key, String value) {
            mEditor.putString(encrypt(key), value == null ? null : encrypt(value));
            return this;
        }

        public SecurityEditor putLong(String key, long value) {
            return putString(key, Long.toString(value));
        }

        public SecurityEditor clear() {
            // When committed, this drops every entry in the file, whoever wrote it.
            mEditor.clear();
            return this;
        }

        public boolean commit() {
            // SharedPreferences.commit writes synchronously and reports whether the write
            // succeeded.
            return mEditor.commit();
        }
    }
}
