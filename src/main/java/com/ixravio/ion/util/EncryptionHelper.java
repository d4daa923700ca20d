package com.ixravio.ion.util;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Salts and seeds live in the app's files directory as <identifier>_salt and <identifier>_seed.
 * Once created they are reused, so deleting them changes every value derived from them.
 */
public final class EncryptionHelper {
    private static final String TAG = EncryptionHelper.class.getSimpleName();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The suffix to use for the salt file name.
     */
    private static final String SALT_FILE_SUFFIX = "_salt";
    /**
     * The suffix to use for the seed filename.
     */
    private static final String SEED_FILE_SUFFIX = "_seed";

    /**
     * A private constructor so that this class cannot be instantiated.
     */
    private EncryptionHelper() {
    }

    /**
     * Gets a salt value for encryption.  The salt is based off the provided identifier.  If the salt
     * for the provided identifier has already been generated, then that salt is returned.  Otherwise
     * a salt is generated for the identifier and then returned.
     *
     * @param identifier The identifier to get the salt for;
     * @param context    A context to use when attempting to retrieve the files.  Should not be null;
     * @return A salt for the identifier, or null if unable to read or create the salt properly.
     */
    public static byte[] getSalt(final String identifier, final Context context) {
        byte[] salt;
        final AtomicFile saltFile = new AtomicFile(new File(context.getFilesDir(), identifier
                                                                                   + SALT_FILE_SUFFIX));
        // The salt is 8 random bytes made once per identifier. A read failure returns null rather
        // than regenerating, so an existing file is never overwritten.
        if (saltFile.getBaseFile().exists()) {
            // found an old salt file
            try {
                salt = saltFile.readFully();
            } catch (final IOException e) {
                Logger.e(TAG, "Could not read the salt file.", e);
                salt = null;
            }
        } else {
            salt = new byte[8];
            RANDOM.nextBytes(salt);
            FileOutputStream fos = null;
            try {
                // AtomicFile writes beside the base file and renames on finishWrite, so a crash
                // leaves either no salt or a complete one; failWrite discards the partial write.
                fos = saltFile.startWrite();
                fos.write(salt);
                saltFile.finishWrite(fos);
            } catch (final IOException e) {
                saltFile.failWrite(fos);
                salt = null;
                Logger.e(TAG, "Could not write to the salt file.", e);
            }
        }

        return salt;
    }

    /**
     * Gets a secure string to use in a hash function.
     *
     * @param identifier The name to get a seed for.
     * @param context    The context to load files from.
     * @return A secure string to use with a hash function.
     */
    public static String getSecureString(final String identifier, final Context context) {
        // The result changes whenever the seed file is recreated, so values derived from an
        // earlier result can no longer be reproduced.
        return generateHash() + getSeed(identifier, context);
    }

    /**
     * Gets the UTF-8 bytes of a secure string to use in a hash function.
     *
     * @param identifier The name to get a seed for.
     * @param context    The context to load files from.
     * @return A secure string to use with a hash function, as bytes.
     */
    public static byte[] getSecureBytes(final String identifier, final Context context) {
        return (generateHash() + getSeed(identifier, context))
                .getBytes(Charsets.UTF_8);
    }

    /**
     * Gets a random seed for generating a hash value based off of the identifier.  If the seed for
     * the identifier has already been generated, then that seed is returned.  Otherwise the seed is
     * generated for the identifier and then returned.
     *
     * @param identifier The identifier to get the seed for;
     * @param context    A context to use when attempting to retrieve the files.  Should not be null;
     * @return A seed that can be used with the identifier to generate a hash value.
     * @throws IllegalStateException if the seed file cannot be read or written.
     */
    private static String getSeed(final String identifier, final Context context) {
        // Unlike getSalt, failures here throw IllegalStateException instead of returning null.
        String seed;
        final AtomicFile seedFile = new AtomicFile(new File(context.getFilesDir(), identifier
                                                                                   + SEED_FILE_SUFFIX));
        if (seedFile.getBaseFile().exists()) {
            // found an old seed file
            try {
                seed = new String(seedFile.readFully(), Charsets.UTF_8);
            } catch (final IOException e) {
                Logger.e(TAG, "Could not read the seed file.", e);
                throw new IllegalStateException("Could not read the seed file.", e);
            }
        } else {
            // 65 random bits in base 32 give at most 13 characters (65 / 5), fewer when the top
            // digits are zero.
            seed = new BigInteger(65, RANDOM).toString(32);
            FileOutputStream fos = null;
            try {
                fos = seedFile.startWrite();
                fos.write(seed.getBytes(Charsets.UTF_8));
                seedFile.finishWrite(fos);
            } catch (final IOException e) {
                seedFile.failWrite(fos);
                Logger.e(TAG, "Could not write to the seed file.", e);
                throw new IllegalStateException("Could not write to the seed file.", e);
            }
        }

        return seed;
    }

    /**
     * The result is "1152" + ANDROID_ID + "24582.0", since a double prints with ".0"; ID "abc"
     * gives "1152abc24582.0". A null ID is replaced by "emulator".
     */
    public static String generateV1Hash(final Context context) {
        double locale = 24582.0;
        String androidId =
                Settings.Secure.getString(context.getContentResolver(),
                                          Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "emulator";
        }

        final String hashSeed = "1152" + androidId + locale;

        return hashSeed;
    }

    /**
     * Returns the fixed seed used as the key hash for encrypting certificates.
     */
    public static String generateHash() {
        // No device value goes in, so every call on every device returns the same string. Changing
        // any part leaves files that CertUtil decrypts with it unreadable.
        double locale = 24582.0;
        String androidId = "Unable to read salt file";
        final String hashSeed = "1152" + androidId + locale;
        return hashSeed;
    }
}
