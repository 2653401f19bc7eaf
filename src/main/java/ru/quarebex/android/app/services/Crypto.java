/*
 * Static helpers for AES keys and string encryption. generateSecretKey creates a 256-bit key from
 * SecureRandom. encodeSecretKey turns a key into a Base64 string, and decodeSecretKey rebuilds it
 * from that string. encrypt turns UTF-8 text into Base64 ciphertext, and decrypt reverses this
 * with the same key. All Base64 uses NO_WRAP, so outputs are single-line strings and decoding
 * expects the same form.
 */
package ru.quarebex.android.app.services;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    public static SecretKey generateSecretKey() throws NoSuchAlgorithmException
    {
        SecureRandom r = new SecureRandom();
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        // A 256-bit key encodes to 32 bytes, which encodeSecretKey renders as 44 Base64
        // characters.
        keygen.init(256, r);
        return keygen.generateKey();
    }


    public static String encodeSecretKey(SecretKey key) throws NoSuchAlgorithmException
    {
        byte[] encoded = key.getEncoded();
        String base64 = Base64.encodeToString(encoded, Base64.NO_WRAP);
        return base64;
    }


    public static SecretKey decodeSecretKey(String encodedKey) throws NoSuchAlgorithmException
    {
        byte[] bytes = Base64.decode(encodedKey, Base64.NO_WRAP);
        // The key length comes from the decoded bytes. A length that is invalid for AES is not
        // rejected here; it surfaces as InvalidKeyException when a cipher is initialised with the
        // key.
        SecretKeySpec key = new SecretKeySpec(bytes, 0, bytes.length, "AES");
        return key;
    }


    public static String encrypt(String plain, SecretKey key) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        byte[] bytes = plain.getBytes("UTF-8");
        // The bare "AES" transformation takes the provider's default mode and padding. Encrypt and
        // decrypt therefore depend on both sides resolving to the same defaults.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = c.doFinal(bytes);
        String base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return base64;
    }


    public static String decrypt(String base64, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = c.doFinal(bytes);
        // The decrypted bytes are read as UTF-8, which mirrors the encoding used in encrypt.
        String plain = new String(decrypted, "UTF-8");
        return plain;
    }
}
