package com.e1c.mobile;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoProviderTest {
    @Before
    public void setUp() throws Exception {
        Engine.reset();
        HTTPConnectionImplTest.makeKeys();
    }

    @Test
    public void cryptography() throws Exception {
        CryptoProvider p = CryptoProvider.create("");
        assertEquals("Default", p.getName());
        assertNull(CryptoProvider.create("NoSuchProvider"));
        assertTrue(Arrays.asList(p.getHashAlgorithms()).contains("SHA-256"));
        List<String> algorithms = Arrays.asList(p.getEncryptAlgorithms());
        assertTrue(algorithms.containsAll(Arrays.asList("AES128/CBC", "AES256/CBC", "3DES/CBC")));
        assertTrue(p.setEncryptAlgorithm("AES256/CBC"));
        assertFalse(p.setEncryptAlgorithm("Nope"));
        assertTrue(p.setHashAlgorithm("SHA-256"));
        assertFalse(p.setHashAlgorithm("Nope"));
        assertTrue(p.setSignAlgorithm("RSA"));
        assertFalse(p.setSignAlgorithm("Nope"));

        byte[] key = new byte[16], iv = new byte[16], data = "thirty-two bytes of secret data!".getBytes();
        byte[] enc = p.ende(p.gci("AES/CBC/PKCS5Padding", key, iv, true, false), data);
        assertEquals(32, enc.length);
        assertFalse(Arrays.equals(data, enc));
        // A decrypting update keeps back the last block for the padding check.
        assertArrayEquals(Arrays.copyOf(data, 16), p.ende(p.gci("AES/CBC/PKCS5Padding", key, iv, false, false), enc));

        byte[] der = HTTPConnectionImplTest.cert("c", HTTPConnectionImplTest.key.getPublic(),
                HTTPConnectionImplTest.caKey.getPrivate(), 9, false, "1.3.6.1.5.5.7.3.1").getEncoded();
        assertArrayEquals(data, p.ddwk(p.edwc(data, der), HTTPConnectionImplTest.key.getPrivate()));
    }

    @Test
    public void validation() throws Exception {
        CryptoProvider p = CryptoProvider.create("");
        byte[] der = HTTPConnectionImplTest.cert("c", HTTPConnectionImplTest.key.getPublic(),
                HTTPConnectionImplTest.caKey.getPrivate(), 9, false, "1.3.6.1.5.5.7.3.1").getEncoded();
        byte[] expired = HTTPConnectionImplTest.cert("c", HTTPConnectionImplTest.key.getPublic(),
                HTTPConnectionImplTest.caKey.getPrivate(), -1, false, null).getEncoded();
        assertEquals(0, p.vc(der, true, false, false, "1.3.6.1.5.5.7.3.1"));
        assertEquals(2, p.vc(expired, true, false, false, null));
        assertEquals(3, p.vc(der, true, true, false, null));
        assertEquals(5, p.vc(der, true, false, false, "1.3.6.1.5.5.7.3.4"));
        assertEquals(1, p.vc(new byte[] {1, 2, 3}, true, false, false, null));
    }
}
