package com.lanreno.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypt side of the company server's answer protocol; the app decrypts with
 * String.decryptAES256() in MMRSExtensions.kt.
 *
 * An encrypted body is "SEED HEX": a random seed (no spaces), one space, then the lowercase hex of
 * the AES-256/CBC/PKCS5 (= PKCS7 for AES) ciphertext of the UTF-8 text. As in
 * generateRandomKeyIV256(), with md5() giving 32 lowercase hex digits:
 * key = hex2bin(md5(md5(seed)) + md5(md5(md5(seed)))) (32 bytes), iv = hex2bin(md5(seed + seed)).
 */
public final class Aes256 {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private Aes256() {
    }

    /** Encrypts [plain] under a fresh random seed and returns "SEED HEX". */
    public static String encrypt(String plain) {
        byte[] raw = new byte[8];
        RANDOM.nextBytes(raw);
        return encrypt(HEX.formatHex(raw), plain);
    }

    /** Encrypts [plain] under the given seed, which must not contain a space. */
    public static String encrypt(String seed, String plain) {
        String hash = md5(seed);
        byte[] key = HEX.parseHex(md5(hash) + md5(md5(hash)));
        byte[] iv = HEX.parseHex(md5(seed + seed));
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return seed + " " + HEX.formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 of the UTF-8 bytes as 32 lowercase hex digits, like the app's String.md5(). */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
