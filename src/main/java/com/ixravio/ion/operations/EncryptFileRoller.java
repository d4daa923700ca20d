package com.ixravio.ion.operations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

public class EncryptFileRoller {

    private static final String TAG = EncryptFileRoller.class.getSimpleName();
    /**
     * RSA with OAEP padding encrypts only the short random password; the file body is encrypted
     * with AES through JNCryptor.
     */
    private static final String RSA_ALGORITHM = "RSA/NONE/OAEPWithMD5AndMGF1Padding";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String path;
    private final long maxBytes;
    private final PublicKey publicKey;
    private AES256JNCryptorOutputStream crypt;
    private long bytesWritten;
    private String currentPasswordPath;

    public EncryptFileRoller(final String path, final long maxBytes, final PublicKey publicKey) {
        this.path = path;
        this.maxBytes = maxBytes;
        this.publicKey = publicKey;
    }

    public void write(final String content) throws EncryptRollerException {
        write(content.getBytes(StandardCharsets.UTF_8));
    }

    public void write(final byte[] data) throws EncryptRollerException {
        // A count of zero opens new files: after construction or doFinal(), or after a pair that
        // got no bytes, which is closed first.
        if (bytesWritten == 0) {
            // start new file pair
            doFinal();
            initFilePair();
        } else if (maxBytes < bytesWritten + data.length) {
            // close current pair and start new one
            doFinal();
            initFilePair();
        }

        try {
            crypt.write(data);
            // Counts plaintext bytes, not the encrypted size on disk.
            bytesWritten += data.length;
        } catch (IOException e) {
            throw new EncryptRollerException("Failed to write bytes", e);
        }
    }

    private void initFilePair() throws EncryptRollerException {
        // Re-init streams
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmssSSS", Locale.US);

        LocalDateTime now = LocalDateTime.now();
        // Suffix example: path "logs/app" at 14:05:09.123 on 3 Feb 2024 gives
        // "logs/app-240203140509123"; a roll in the same millisecond as the last one takes the
        // next free millisecond, so no pair is overwritten.
        while (new File(path + "-" + now.format(formatter)).exists()) {
            now = now.plusNanos(1_000_000);
        }
        final String currentFilePath = path + "-" + now.format(formatter);

        final File file = new File(currentFilePath);

        if (file.getParentFile() != null &&
                !file.getParentFile().exists() &&
                !file.getParentFile().mkdirs()) {
            throw new EncryptRollerException("Unable to create parent directory for encrypted files");
        }

        // The file stream stays open for the encryption stream; it is closed by doFinal()
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new
                    FileOutputStream(file));
            // generate and store encryption password on disk
            String password =
                    new BigInteger(130, RANDOM).toString(32);

            // The password file is written before the encryption stream exists; if stream setup
            // then fails, the .pw file stays on disk.
            savePassword(password, publicKey, currentFilePath);

            crypt = new AES256JNCryptorOutputStream(os, password.toCharArray());
        } catch (CryptorException | IOException e) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                    // already failing
                }
            }
            throw new EncryptRollerException("Failed setup encryption", e);
        }
    }

    private void savePassword(final String password, final PublicKey key, final String currentFilePath) throws
            IOException, EncryptRollerException {

        final byte[] encryptedPassword = encrypt(password, key);

        currentPasswordPath = currentFilePath + ".pw";

        FileUtils.writeByteArrayToFile(new File(currentPasswordPath), encryptedPassword);
    }

    /**
     * Encrypt the password using the given public key.
     *
     * @param password  to encrypt.
     * @param publicKey certificate to encrypt password.
     * @return the encrypted password.
     * @throws EncryptRollerException if the password could not be encrypted.
     */
    private static byte[] encrypt(final String password, final PublicKey publicKey) throws EncryptRollerException {
        final byte[] encrypted;
        try {
            final Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new EncryptRollerException("Failed to encrypt password", e);
        }
        return encrypted;
    }

    public void doFinal() throws EncryptRollerException {
        if (crypt == null) {
            return;
        }

        try {
            // Reset before close so the next write opens a new pair even if closing throws.
            bytesWritten = 0;
            crypt.close();
            // Cleared only on a successful close; after a failure the old pair is still treated as
            // current.
            currentPasswordPath = null;
        } catch (IOException e) {
            throw new EncryptRollerException("Failed to close encryption stream", e);
        }
    }

    public List<Pair<String, String>> getEncryptedFilePairs(final boolean includeCurrentPair) {
        final List<Pair<String, String>> files = new ArrayList<>();

        // list all pairs of files
        final String parentPath = new File(path).getParent();

        if (parentPath != null) {
            final File[] allfiles = new File(parentPath).listFiles();

            if (allfiles != null) {
                final String currentPasswordName =
                        currentPasswordPath == null ? null : new File(currentPasswordPath).getName();
                for (final File file : allfiles) {
                    final String fileName = file.getName();
                    // Keep the password files for both portioned and rotated roller files
                    if (fileName.contains(".pw")) {
                        // Provide both keyFile and encryptedFile
                        if (includeCurrentPair || !fileName.equals(currentPasswordName)) {
                            final String filePath = file.getAbsolutePath();
                            // The encrypted file path is the password file path less its
                            // literal ".pw" suffix.
                            files.add(Pair.of(filePath, filePath.split("\\.pw$")[0]));
                        }
                    }
                }
            }
        }

        return files;
    }

}
