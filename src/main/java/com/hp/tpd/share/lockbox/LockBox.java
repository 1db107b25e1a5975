package com.hp.tpd.share.lockbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted store of secrets by key, in a file under the base directory with its AES key in a
 * file beside it (made on the first write). Each value keeps its own type, so one lockbox holds
 * values of several types and may be viewed as a LockBox of String or of Integer.
 * <p>
 * The current format (name.lb3) is the whole map, serialized and sealed with AES/GCM under a 256
 * bit key (name.lb3.key). The 2.x format (name.lb2) is a properties file: each value serialized
 * and encrypted on its own with AES/CBC under a 128 bit key (name.lb2.key).
 * <p>
 * The file is read on every call, so the changes of the command line tools are seen.
 */
public class LockBox<T> {

    private static final SecureRandom random = new SecureRandom();

    private final File file;

    private final File keyFile;

    private final boolean version2_x;

    LockBox(String name, boolean version2_x) {
        this.version2_x = version2_x;
        file = new File(name + (version2_x ? ".lb2" : ".lb3"));
        keyFile = new File(file.getPath() + ".key");
    }

    /** The value of key, null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized T get(String key) throws LockBoxException {
        return (T) read().get(key);
    }

    public synchronized void put(String key, T value) throws LockBoxException {
        Map<String, Object> entries = read();
        entries.put(key, value);
        write(entries);
    }

    /** Returns false when there was no such entry. */
    public synchronized boolean remove(String key) throws LockBoxException {
        Map<String, Object> entries = read();
        if (!entries.containsKey(key)) {
            return false;
        }
        entries.remove(key);
        write(entries);
        return true;
    }

    /** True when the lockbox holds no entry; one that cannot be read is not empty. */
    public synchronized boolean isEmpty() {
        try {
            return read().isEmpty();
        } catch (LockBoxException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read() throws LockBoxException {
        Map<String, Object> entries = new HashMap<>();
        if (!file.exists()) {
            return entries;
        }
        try {
            SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
            if (!version2_x) {
                return (Map<String, Object>) deserialize(open(key, Files.readAllBytes(file.toPath())));
            }
            Properties properties = new Properties();
            try (Reader in = new FileReader(file)) {
                properties.load(in);
            }
            for (String name : properties.stringPropertyNames()) {
                entries.put(name, deserialize(open(key, Base64.getDecoder().decode(properties.getProperty(name)))));
            }
            return entries;
        } catch (Exception e) {
            throw new LockBoxException("Could not read the lockbox " + file + ": " + e, e);
        }
    }

    private void write(Map<String, Object> entries) throws LockBoxException {
        try {
            if (!keyFile.exists()) {
                byte[] key = new byte[version2_x ? 16 : 32];
                random.nextBytes(key);
                Files.write(keyFile.toPath(), key);
            }
            SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
            if (!version2_x) {
                Files.write(file.toPath(), seal(key, serialize(entries)));
                return;
            }
            Properties properties = new Properties();
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                properties.setProperty(entry.getKey(),
                        Base64.getEncoder().encodeToString(seal(key, serialize(entry.getValue()))));
            }
            try (Writer out = new FileWriter(file)) {
                properties.store(out, "lockbox 2.x");
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new LockBoxException("Could not write the lockbox " + file + ": " + e, e);
        }
    }

    private Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(version2_x ? "AES/CBC/PKCS5Padding" : "AES/GCM/NoPadding");
        cipher.init(mode, key, version2_x ? new IvParameterSpec(iv) : new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** The random IV, then the data encrypted. */
    private byte[] seal(SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[version2_x ? 16 : 12];
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    private byte[] open(SecretKeySpec key, byte[] sealed) throws GeneralSecurityException {
        int ivLength = version2_x ? 16 : 12;
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, ivLength))
                .doFinal(sealed, ivLength, sealed.length - ivLength);
    }

    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
