/*
 * Builds and opens .lef files by hybrid encryption. send draws a random AES key and nonce, seals
 * the name, message and file under AES-GCM, and wraps the AES key with the receiver's RSA key by
 * OAEP. decrypt unwraps that key with the private key kept in the Android key store and splits the
 * plaintext again. decrypt needs the key pair, which only ownPublicKey creates. Both sides share
 * the RSA, OAEP and nonce constants, so changing one stops files made before from opening.
 */
package app.lef.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes and reads .lef files. A .lef holds a fresh AES-256 key encrypted with the receiver's RSA
 * public key (as many bytes as the RSA modulus), the 12-byte GCM nonce, then under that AES key: the
 * attachment's name, the message and the attachment's content. The device's own RSA key pair lives
 * in the Android key store; its public key is what senders encrypt for.
 */
public class LefMailer {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String OWN_KEY = "lockdownmail_own_key";
    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * Given to both init calls so that wrapping and unwrapping agree: SHA-256 as the digest, SHA-1
     * inside MGF1.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    private static final String AES = "AES/GCM/NoPadding";
    /**
     * decrypt reads the nonce right after the wrapped key, so this length is part of the file
     * layout.
     */
    private static final int NONCE_BYTES = 12;

    /**
     * Base64 of the X.509 encoding of the device's own public key, the form that AddMailEntry
     * accepts. The RSA 4096 key pair is created on first use: from API 28 it is usable only while
     * the device is unlocked, and kept in StrongBox where the device has one.
     */
    public static String ownPublicKey(Context context) throws GeneralSecurityException, IOException {
        KeyStore keyStore = ownKeyStore();
        // The pair is made once per alias; later calls only read its certificate, so every call
        // returns the same key.
        if (!keyStore.containsAlias(OWN_KEY)) {
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(OWN_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(4096)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spec.setUnlockedDeviceRequired(true);
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE))
                    spec.setIsStrongBoxBacked(true);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(spec.build());
            generator.generateKeyPair();
        }
        return Base64.encodeToString(keyStore.getCertificate(OWN_KEY).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyStore ownKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // A KeyStore must be loaded before use; the Android key store takes no stream or password.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Replaces the plain file at lefPath with the .lef of attachmentName, message and the file's
     * content for the receiver's publicKey (Base64 X.509).
     */
    public void send(String publicKey, String lefPath, String attachmentName, String message) throws GeneralSecurityException, IOException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey aesKey = keyGenerator.generateKey();
        Cipher rsa = Cipher.getInstance(RSA);
        // Base64 decoding and X.509 parsing of the receiver key throw on bad input, before the
        // file is read or touched.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))), OAEP);
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, nonce));

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream content = new DataOutputStream(plain);
        // Plaintext layout: the name in writeUTF form (a 2-byte length, then modified UTF-8), a
        // 4-byte message length, the message, then the file up to the end. The file needs no
        // length, because decrypt takes whatever is left. Example: the name a.pdf and a 10-byte
        // message make a 2+5+4+10 = 21-byte header.
        content.writeUTF(attachmentName);
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        content.writeInt(text.length);
        content.write(text);
        // Read fully before the FileOutputStream below truncates the same path; in the other order
        // the content would be lost.
        content.write(FileUtils.readFileBytes(new File(lefPath)));

        try (FileOutputStream lef = new FileOutputStream(lefPath)) {
            // Written as the wrapped key (512 bytes for a 4096-bit receiver key), then the nonce,
            // then the ciphertext with a 16-byte tag. A 21-byte header and a 79-byte file give
            // 512+12+100+16 = 640 bytes.
            lef.write(rsa.doFinal(aesKey.getEncoded()));
            lef.write(nonce);
            lef.write(aes.doFinal(plain.toByteArray()));
        }
    }

    /**
     * Decrypts the .lef at lefPath with the device's own private key, writes the attachment as
     * tmp__lef_&lt;name&gt; in the same folder and returns "&lt;name&gt;:&lt;message&gt;". A file
     * that is not a .lef for this device throws.
     */
    public String decrypt(Context context, String lefPath) throws GeneralSecurityException, IOException {
        PrivateKey ownKey = (PrivateKey) ownKeyStore().getKey(OWN_KEY, null);
        byte[] lef = FileUtils.readFileBytes(new File(lefPath));
        // Wrapped key length from the own modulus, with bits rounded up to bytes: (4096+7)/8 =
        // 512. The nonce is then bytes 512 to 523, and the ciphertext starts at 524.
        int keyBytes = (((RSAKey) ownKey).getModulus().bitLength() + 7) / 8;
        int start = keyBytes + NONCE_BYTES;
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, ownKey, OAEP);
        SecretKey aesKey = new SecretKeySpec(rsa.doFinal(lef, 0, keyBytes), "AES");
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, lef, keyBytes, NONCE_BYTES));
        // A changed byte in the nonce or ciphertext fails the tag check here. A short file, or one
        // wrapped for another key, throws at the unwrap above. Either way nothing is written.
        byte[] plain = aes.doFinal(lef, start, lef.length - start);

        DataInputStream content = new DataInputStream(new ByteArrayInputStream(plain));
        // getName keeps only the last path segment of the sent name, so the attachment is always
        // written in lefPath's own folder.
        String name = new File(content.readUTF()).getName();
        byte[] text = new byte[content.readInt()];
        content.readFully(text);
        try (FileOutputStream attachment = new FileOutputStream(new File(new File(lefPath).getParentFile(), "tmp__lef_" + name))) {
            // available() is the count of unread bytes, so this writes all that follows the
            // message. For 100 plaintext bytes with 21 already read, that is bytes 21 to 99.
            attachment.write(plain, plain.length - content.available(), content.available());
        }
        return name + ":" + new String(text, StandardCharsets.UTF_8);
    }
}
