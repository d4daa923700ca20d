/*
 * Checks that EncryptionHelper.getSecureString throws IllegalStateException when its seed file
 * under the files directory cannot be read.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EncryptionHelperTest {

    @Test
    public void aSeedThatCannotBeReadGivesNoSecureString() {
        Context context = RuntimeEnvironment.getApplication();
        // A folder stands where the seed file belongs, so the seed cannot be read.
        assertTrue(new File(context.getFilesDir(), "keys_seed").mkdirs());

        // The alias "keys" matches the "keys_seed" folder created above; the call must throw
        // rather than return a value.
        assertThrows(IllegalStateException.class, () -> EncryptionHelper.getSecureString("keys", context));
    }
}
