package com.syledor.tapatalkmuslmah.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128/CBC keyed by SHA-256 of the password; text is Base64 of IV followed by cipher text. */
public class PasswordCrypt {
    private SecretKeySpec key;

    public void setPassword(String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            key = new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or the input unchanged when it cannot be decrypted. */
    public String decrypt(String encoded) {
        try {
            byte[] b = Base64.decode(encoded, Base64.DEFAULT);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(b, 0, 16));
            return new String(c.doFinal(b, 16, b.length - 16), "UTF-8");
        } catch (Exception e) {
            return encoded;
        }
    }
}
