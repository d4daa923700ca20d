package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;

import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptFileRollerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenFilesDecryptBackAndRollOver() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The first entry is exactly 16 characters, the roller's limit, so the second write has to
        // go into a new pair.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "logs/app").getPath(), 16, keys.getPublic());

        roller.write("first entry 123\n");
        // File names are stamped to the millisecond.
        Thread.sleep(5);
        roller.write("second entry\n");
        // The open pair is left out until it is closed.
        assertEquals(1, roller.getEncryptedFilePairs(false).size());
        // Closing the open pair lets both pairs be listed.
        roller.doFinal();

        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(true);
        // Sorting by the encrypted file's path, which carries the time stamp, puts the first write
        // first.
        pairs.sort(Comparator.comparing(Pair::getRight));
        assertEquals(2, pairs.size());
        assertEquals("first entry 123\n", decrypt(pairs.get(0), keys.getPrivate()));
        assertEquals("second entry\n", decrypt(pairs.get(1), keys.getPrivate()));
    }

    @Test
    public void aFolderWithPwInItsNamePairsTheRightFile() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The folder name contains "pw", so pairing must not take the log file for its password
        // file just because "pw" appears in the path.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "pwlogs/app").getPath(), 64, keys.getPublic());

        roller.write("entry\n");
        roller.doFinal();

        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(true);
        assertEquals(1, pairs.size());
        assertEquals("entry\n", decrypt(pairs.get(0), keys.getPrivate()));
    }

    /** The reader's part: the private key opens the password, the password opens the file. */
    private static String decrypt(Pair<String, String> pair, PrivateKey key) throws Exception {
        // This padding has to match the one the password was encrypted with, or doFinal throws.
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithMD5AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The left file holds the RSA-encrypted password, and the right file holds the AES data it
        // opens.
        String password = new String(cipher.doFinal(Files.readAllBytes(Paths.get(pair.getLeft()))), StandardCharsets.UTF_8);
        byte[] plain = new AES256JNCryptor().decryptData(Files.readAllBytes(Paths.get(pair.getRight())), password.toCharArray());
        return new String(plain, StandardCharsets.UTF_8);
    }
}
