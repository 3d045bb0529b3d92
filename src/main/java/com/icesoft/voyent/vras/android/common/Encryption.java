/*
 * Keeps app data encrypted under a two-level key: an RSA key pair held in the Android keystore
 * under KEY_ALIAS wraps a random 128-bit AES key, and the wrapped form is saved as Base64 in the
 * private preferences file. RSAKey must run before AESKey, and AESKey before encrypt or decrypt,
 * because each step reads what the step before it created. Every encrypt or decrypt call unwraps
 * the AES key again through getSecretKey, and both methods exchange Base64 text with callers.
 */
package com.icesoft.voyent.vras.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Encryption {

    private static final String TAG = "EncryptionService";
    private static Logger LOG = LoggerFactory.getLogger(TAG);

    private static final String AndroidKeyStore = "AndroidKeyStore";
    private static final String AES_MODE = "AES/ECB/PKCS7Padding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Creates the pair only when the alias is absent, so repeated calls keep the first pair; any
     * failure is printed and swallowed, so callers find out only when a later RSA call fails.
     */
    public static void RSAKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
            keyStore.load(null);
            if (!keyStore.containsAlias(Constants.KEY_ALIAS)) {
                // Generate the RSA key pairs
                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(Constants.KEY_ALIAS)
                        .setSubject(new X500Principal("CN=" + Constants.KEY_ALIAS))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
                gen.initialize(spec);
                // Generating the pair also stores it in the keystore under the alias, so the
                // returned KeyPair does not need to be kept.
                gen.generateKeyPair();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps bytes with the public key taken from the alias's certificate; if RSAKey never created
     * the pair, getCertificate returns null and this method throws.
     */
    private static byte[] rsaEncrypt(byte[] secret) throws Exception{
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);
        PublicKey publicKey = keyStore.getCertificate(Constants.KEY_ALIAS).getPublicKey();
        // Encrypt the text
        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidKeyStoreBCWorkaround");
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing runs the cipher's final step and writes its output; reading the bytes before
        // close would give a short or empty result.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Reads the unwrapped bytes one at a time into a list and then copies them into an array,
     * because the output length is not known in advance; for a wrapped AES key this gives back the
     * original 16 bytes.
     */
    private static byte[] rsaDecrypt(byte[] input) throws Exception{
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(Constants.KEY_ALIAS, null);
        Cipher output = Cipher.getInstance(RSA_MODE, "AndroidKeyStoreBCWorkaround");
        output.init(Cipher.DECRYPT_MODE, privateKey);
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(input), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }
        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }
        return bytes;
    }

    /**
     * Acts only when no wrapped key is stored yet: it draws 16 random bytes, wraps them with RSA
     * and saves the Base64 text. An existing key is therefore never replaced, and data encrypted
     * earlier stays readable.
     */
    public static void AESKey(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(Constants.VOYENT_SHARED_PREF_NAME, context.MODE_PRIVATE);
        String encryptedKeyB64 = prefs.getString(Constants.ENCRYPTED_KEY, null);
        if (encryptedKeyB64 == null){
            byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            byte[] encryptedKey = rsaEncrypt(key);
            encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(Constants.ENCRYPTED_KEY, encryptedKeyB64);
            // commit writes synchronously, so the key is on disk before AESKey returns.
            edit.commit();
        }
    }

    /**
     * Reverses AESKey by Base64-decoding, RSA-unwrapping and using the 16 bytes as an AES key; if
     * nothing is stored, the decode receives null and throws.
     */
    private static Key getSecretKey(Context context) throws Exception{
        SharedPreferences prefs = context.getSharedPreferences(Constants.VOYENT_SHARED_PREF_NAME, context.MODE_PRIVATE);
        String encryptedKeyB64 = prefs.getString(Constants.ENCRYPTED_KEY, null);
        byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
        byte[] key = rsaDecrypt(encryptedKey);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * PKCS7 padding rounds the ciphertext up to whole 16-byte blocks and always adds at least one
     * byte, so 20 input bytes give 32 and 16 input bytes also give 32; decrypt uses the same
     * DEFAULT Base64 flags.
     */
    public static String encrypt(Context context, byte[] input) throws Exception{
        Cipher c = Cipher.getInstance(AES_MODE, "BC");
        Key k = getSecretKey(context);
        c.init(Cipher.ENCRYPT_MODE, k);
        byte[] encryptedBytes = c.doFinal(input);
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    /**
     * Inverse of encrypt, using the same stored key and flags; input that encrypt did not produce
     * with this key normally fails in doFinal.
     */
    public static byte[] decrypt(Context context, String input) throws Exception{
        byte[] encryptedBytes = Base64.decode(input, Base64.DEFAULT);
        Cipher c = Cipher.getInstance(AES_MODE, "BC");
        Key k = getSecretKey(context);
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(encryptedBytes);
    }
}
