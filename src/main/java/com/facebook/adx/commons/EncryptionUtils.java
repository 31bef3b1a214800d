package com.facebook.adx.commons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's protocol cipher: AES-GCM under the SDK's own key. A message is hex text of a 12-byte
 * nonce followed by the sealed bytes; anything else fails to decrypt.
 */
public class EncryptionUtils {
    private static final byte[] KEY = fromHex("8c2e51a7f04b93d6e17a5c08b3f92d64");
    private static final int NONCE_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] decrypt(String message) throws GeneralSecurityException {
        byte[] data = fromHex(message);
        if (data.length < NONCE_LENGTH) {
            throw new GeneralSecurityException("message too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
        return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    }

    public String encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(plain);
        byte[] message = new byte[NONCE_LENGTH + sealed.length];
        System.arraycopy(nonce, 0, message, 0, NONCE_LENGTH);
        System.arraycopy(sealed, 0, message, NONCE_LENGTH, sealed.length);
        return toHex(message);
    }

    /** The params as a url-encoded form, encrypted, posted as "data=<message>"; null if that fails. */
    public static String getPostDataStringEncrypt(Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return "data=" + new EncryptionUtils().encrypt(form.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            LogUtils.logError(e);
            return null;
        }
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
