/*
 * Turns an EntryTable into JSON, then into AES-GCM cipher text, and back again. The local index
 * uses a 256-bit key kept in the Android key store under one alias; ensureKeyExists must have
 * created it before either the encrypt or the decrypt path runs with a null password. Exports
 * instead use a key made by PBKDF2 from the password and a random 16-byte salt written at the
 * start of the file. encryptIndex and decryptIndex share this byte layout and the toJson and
 * fromJson field names, so the two must change together. The rest are small helpers for hashing,
 * stealth settings and file I/O.
 */
package com.daldedex.mobox.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryGroup;
import com.daldedex.mobox.model.EntryTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the table with AES/GCM. The local file uses the app's key in the Android key store;
 * an export uses a key derived from its password. File layout: [salt, password files only]
 * [IV length][IV][cipher text with tag].
 */
public class KeystoreCrypto {
    private static final String KEY_ALIAS = "mobox_index_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The decrypt side assumes a 16-byte tag; the encrypt side uses the cipher's default tag
     * length.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int SALT_LENGTH = 16;
    /**
     * The PBKDF2 round count; changing it makes existing password files unreadable, because the
     * count is not stored in the file.
     */
    private static final int ITERATIONS = 10000;
    /**
     * Prepended to the text in hashWithSalt, so the same text always gives the same hash.
     */
    private static final String APP_SALT = "mobox.start.password:";

    /**
     * Creates the app's key in the Android key store when it is missing. False when the key
     * cannot be had.
     */
    public static boolean ensureKeyExists(KeyStore ks, Context context) {
        try {
            // An existing key is kept; making a new one would leave the old local file unreadable.
            if (ks.containsAlias(KEY_ALIAS)) {
                return true;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_BITS)
                    .build());
            generator.generateKey();
            return true;
        } catch (Exception e) {
            Log.e("mobox.c", "Can't create key: " + e.getMessage());
            return false;
        }
    }

    /**
     * A null password encrypts with the key store's key, otherwise with a key derived from the
     * password and a new random salt.
     */
    public static byte[] encryptIndex(Context context, KeyStore ks, String password, EntryTable table) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] plain;
        try {
            plain = toJson(table).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SecretKey key;
        if (password == null) {
            key = (SecretKey) ks.getKey(KEY_ALIAS, null);
        } else {
            byte[] salt = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
            // Written before the IV so that decryptIndex can read it back from the first
            // SALT_LENGTH bytes.
            out.write(salt);
            key = deriveKey(password, salt);
        }
        // The cipher makes a random IV; the key store's keys accept no other.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        // One byte holds the length; decryptIndex masks it with 0xff, so lengths from 0 to 255
        // survive.
        out.write(iv.length);
        out.write(iv);
        // As an example, a password file with a 12-byte IV and 100 JSON bytes is 16 + 1 + 12 + 100
        // + 16 (tag) = 145 bytes long.
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    /**
     * Reads a file written by encryptIndex with the same password (null for the local file).
     * Returns null for a wrong password or a damaged file.
     */
    public static EntryTable decryptIndex(Context context, KeyStore ks, String path, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        ByteBuffer in = ByteBuffer.wrap(readFileBytes(path));
        try {
            SecretKey key;
            if (password == null) {
                // Null when the key store has no entry under KEY_ALIAS, which makes cipher.init
                // throw.
                key = (SecretKey) ks.getKey(KEY_ALIAS, null);
            } else {
                byte[] salt = new byte[SALT_LENGTH];
                // Throws BufferUnderflowException on a file shorter than the salt; it is caught
                // below and gives null.
                in.get(salt);
                key = deriveKey(password, salt);
            }
            // The masked byte lies between 0 and 255; an IV longer than the remaining data
            // underflows and gives null.
            byte[] iv = new byte[in.get() & 0xff];
            in.get(iv);
            if (in.remaining() < TAG_BITS / 8) {
                // Too short to hold the tag: a damaged file.
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // The array starts at offset 0 because the buffer wraps the whole file, so position
            // and remaining address the cipher text plus tag.
            byte[] plain = cipher.doFinal(in.array(), in.position(), in.remaining());
            return fromJson(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } catch (BadPaddingException | BufferUnderflowException | JSONException e) {
            // A wrong key fails the GCM tag check (AEADBadTagException).
            Log.d("mobox.c", "Can't decrypt " + path + ": " + e);
            return null;
        }
    }

    private static SecretKey deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2-HMAC-SHA1 with 10000 rounds gives 256 bits; the same password and salt always
            // give the same key.
            byte[] bytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
            return new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
        } catch (InvalidKeySpecException e) {
            // Rethrown under a type that the callers' throws clauses already list.
            throw new InvalidKeyException(e);
        }
    }

    private static JSONObject toJson(EntryTable table) throws JSONException {
        JSONArray groups = new JSONArray();
        for (EntryGroup group : table.getGroups()) {
            JSONArray entries = new JSONArray();
            for (Entry entry : group.entries) {
                JSONObject item = new JSONObject();
                item.put("fileName", entry.fileName);
                item.put("variant", entry.text);
                item.put("data", entry.data);
                item.put("depth", entry.depth);
                entries.put(item);
            }
            JSONObject jsonGroup = new JSONObject();
            jsonGroup.put("name", group.name);
            jsonGroup.put("entries", entries);
            groups.put(jsonGroup);
        }
        return new JSONObject().put("groups", groups);
    }

    private static EntryTable fromJson(JSONObject json) throws JSONException {
        EntryTable table = new EntryTable();
        JSONArray groups = json.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject jsonGroup = groups.getJSONObject(i);
            EntryGroup group = table.getOrCreateGroup(jsonGroup.getString("name"));
            JSONArray entries = jsonGroup.getJSONArray("entries");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject item = entries.getJSONObject(j);
                Entry entry = new Entry();
                entry.fileName = text(item, "fileName");
                entry.text = text(item, "variant");
                entry.data = text(item, "data");
                // getInt throws JSONException when depth is missing, and decryptIndex turns that
                // into null.
                entry.depth = item.getInt("depth");
                group.entries.add(entry);
            }
        }
        return table;
    }

    /** A null field was left out by put. */
    private static String text(JSONObject json, String name) throws JSONException {
        // isNull is also true for a missing key, so a null written by toJson comes back as null,
        // not the text "null".
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * SHA-256 of a fixed app salt and the text, as hex.
     */
    public static String hashWithSalt(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((APP_SALT + text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Formatter treats a negative byte as unsigned, so -1 gives "ff"; the 32-byte
                // digest gives 64 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest on the Java platform, so this is not expected to
            // happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * The stealth number when stealth mode is on and a number is set, else null.
     */
    public static String getStealthNumber(SharedPreferences pref) {
        if (!pref.getBoolean("enable_stealth_mode", false)) {
            return null;
        }
        String number = pref.getString("stealth_no", null);
        // An empty number counts as unset, so the OutgoingCallReceiver caller never matches an
        // empty dialled number.
        return number == null || number.isEmpty() ? null : number;
    }

    public static byte[] readFileBytes(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
    }

    /**
     * Writes dir/name, replacing an older file of that name.
     */
    public static File writeCacheFile(File dir, String name, byte[] data) {
        File file = new File(dir, name);
        try {
            // FileOutputStream truncates an existing file, so old content never remains past the
            // new data.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Turns a write failure into an unchecked exception, so callers get no IOException to
            // handle.
            throw new RuntimeException(e);
        }
        return file;
    }
}
