package com.dorderix.otnav.security;

import android.util.Base64;

import com.dorderix.otnav.Odyssey;
import com.dorderix.otnav.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /** Job 18: what the engine encrypts comes back from decryption; tampered data is reported as AEADBadTagException. */
    @Test
    public void textRoundTripsAndTamperingIsReported() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        String text = "Dispatch 42: 1 Main St, key=value&x";
        String secret = odyssey.encryptOmniKeyGen(text);
        assertFalse(secret.isEmpty() || secret.contains("Dispatch"));
        assertEquals(text, odyssey.decryptOmniKeyGen(secret));
        assertNotEquals(secret, odyssey.encryptOmniKeyGen(text)); // a new IV each time
        byte[] tampered = Base64.decode(secret, Base64.NO_WRAP);
        // Flipping one bit must make decryption fail. It comes back as the exception's simple
        // name, not as a throw.
        tampered[tampered.length / 2] ^= 1;
        assertEquals("AEADBadTagException", odyssey.decryptOmniKeyGen(Base64.encodeToString(tampered, Base64.NO_WRAP)));
        // Deleting the preferences gives decryption a different key.
        odyssey.deleteSharedPreferences("OmniKeyGenerator"); // another install has a key of its own
        assertEquals("AEADBadTagException", odyssey.decryptOmniKeyGen(secret));
        // Empty, null or undecodable input gives "" instead of an error.
        assertEquals("", odyssey.encryptOmniKeyGen(""));
        assertEquals("", odyssey.encryptOmniKeyGen(null));
        assertEquals("", odyssey.decryptOmniKeyGen(null));
        assertEquals("", odyssey.decryptOmniKeyGen("not*base64"));
        // "AAAA" decodes to only 3 bytes.
        assertEquals("", odyssey.decryptOmniKeyGen("AAAA")); // shorter than the IV
    }
}
