/*
 * Supplies a client certificate and its private key to TLS from a PKCS#12 blob held in memory. The
 * constructor loads the blob into keyStore with the given password (null becomes an empty one),
 * and every later lookup reads that store; with no blob the store stays null and every lookup
 * answers nothing. chooseClientAlias keeps the key entries that fit the key types and issuers the
 * server asks for, and when more than one fits it lets the engine pick through nativeHandle. The
 * server-side methods answer null.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509KeyManager;

public class ClientKeyManager implements X509KeyManager {
    private KeyStore keyStore;
    private char[] password;
    /**
     * Passed unchanged to the engine when it must choose among several certificates; nothing else
     * in this class reads it.
     */
    private long nativeHandle;

    public ClientKeyManager(byte[] pkcs12, String password, boolean keyRequired, long nativeHandle) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        this.nativeHandle = nativeHandle;
        this.password = password != null? password.toCharArray() : new char[0];

        if(pkcs12 != null) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pkcs12), this.password);

            // With keyRequired, a store that holds only certificates and no key entries fails
            // construction instead of producing a manager that can offer no key.
            if(keyRequired && getKeyAliases().isEmpty())
                throw new KeyStoreException("No private key in the client certificate store");
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Only aliases of key entries are returned; trusted-certificate entries are skipped. The list
     * is empty when no store was loaded.
     */
    private List<String> getKeyAliases() throws KeyStoreException {
        List<String> res = new ArrayList<>();

        if(keyStore != null)
            for(Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                if(keyStore.isKeyEntry(alias))
                    res.add(alias);
            }

        return res;
    }

    /**
     * Key types such as "RSA" or "EC_EC" are compared by the part before the first underscore,
     * ignoring case, so "EC_RSA" matches a certificate whose key algorithm is "EC". Null entries
     * are skipped.
     */
    private static boolean fitsKeyType(String[] keyTypes, String algorithm) {
        for(String type : keyTypes) {
            if(type == null) continue;

            int ix = type.indexOf('_');
            if(ix != -1) type = type.substring(0, ix);
            if(type.equalsIgnoreCase(algorithm))
                return true;
        }
        return false;
    }

    /**
     * No issuer list, or an empty one, means any chain fits. Otherwise one certificate anywhere in
     * the chain, not only the leaf, whose issuer is in the list is enough.
     */
    private static boolean fitsIssuers(X509Certificate[] chain, Principal[] issuers) {
        if(issuers == null || issuers.length == 0)
            return true;

        List<Principal> list = Arrays.asList(issuers);
        for(X509Certificate cert : chain)
            if(list.contains(cert.getIssuerX500Principal()))
                return true;

        return false;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        List<String> res = getFittingAliases(new String[] {keyType}, issuers);
        // X509KeyManager expects null, not an empty array, when nothing fits.
        return res.isEmpty()? null : res.toArray(new String[0]);
    }

    private List<String> getFittingAliases(String[] keyTypes, Principal[] issuers) {
        List<String> res = new ArrayList<>();

        try {
            for(String alias : getKeyAliases()) {
                X509Certificate[] chain = getCertificateChain(alias);

                // Only the leaf, chain[0], decides the key type.
                if(chain != null && chain.length > 0
                && fitsKeyType(keyTypes, chain[0].getPublicKey().getAlgorithm())
                && fitsIssuers(chain, issuers))
                    res.add(alias);
            }
        } catch(KeyStoreException e) {
            // A store failure is logged, and the aliases collected before it are still returned.
            Utils.error("ClientKeyManager: " + e);
        }

        return res;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        List<String> aliases = getFittingAliases(keyTypes, issuers);

        if(aliases.isEmpty())
            return null;
        // A single fit is returned without asking the engine.
        if(aliases.size() == 1)
            return aliases.get(0);

        // Holds each fitting alias's leaf certificate in DER, in the same order as aliases, so an
        // index from the engine maps straight back to its alias.
        byte[][] certs = new byte[aliases.size()][];
        try {
            for(int i = 0; i < certs.length; i++)
                certs[i] = getCertificateChain(aliases.get(i))[0].getEncoded();
        } catch(CertificateEncodingException e) {
            Utils.error("ClientKeyManager: " + e);
            return null;
        }

        // Any index outside 0..size-1, a negative one included, yields null and so no client
        // certificate.
        int ix = HTTPConnectionImpl.NativeChooseClientCertificate(nativeHandle, certs);
        return ix >= 0 && ix < certs.length? aliases.get(ix) : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            // The result is null for an unknown alias, a missing store or a store error.
            Certificate[] chain = keyStore != null? keyStore.getCertificateChain(alias) : null;
            if(chain == null)
                return null;

            X509Certificate[] res = new X509Certificate[chain.length];
            for(int i = 0; i < chain.length; i++)
                res[i] = (X509Certificate)chain[i];
            return res;
        } catch(KeyStoreException e) {
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            // Uses the same password the store was loaded with; a failure is logged and gives
            // null.
            return keyStore != null? (PrivateKey)keyStore.getKey(alias, password) : null;
        } catch(KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Utils.error("ClientKeyManager: " + e);
            return null;
        }
    }
}
